package com.jetbrains.plugins.webDeployment.config;

import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;

import org.jetbrains.annotations.NotNull;

/**
 * A local file or folder that is never transferred to the server, or a server path (not local)
 * that is left alone.
 */
public class ExcludedPath {
  @NotNull private final String myLocalPath;

  private final boolean myLocal;

  public ExcludedPath(@NotNull String localPath) {
    this(localPath, true);
  }

  public ExcludedPath(@NotNull String path, boolean local) {
    myLocalPath = path;
    myLocal = local;
  }

  public boolean isLocal() {
    return myLocal;
  }

  @NotNull
  public String getLocalPath() {
    return myLocalPath;
  }

  /**
   * True for a server path at or above the given one.
   */
  public boolean isParentForRemotePath(@NotNull WebServerConfig.RemotePath remotePath, @NotNull WebServerConfig server) {
    return !myLocal && DeploymentPathUtils.isAncestor(myLocalPath, remotePath.path, server.isCaseSensitive());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ExcludedPath && myLocalPath.equals(((ExcludedPath)o).myLocalPath) && myLocal == ((ExcludedPath)o).myLocal;
  }

  @Override
  public int hashCode() {
    return myLocalPath.hashCode() * 2 + (myLocal ? 1 : 0);
  }

  @Override
  public String toString() {
    return (myLocal ? "local " : "remote ") + myLocalPath;
  }
}
