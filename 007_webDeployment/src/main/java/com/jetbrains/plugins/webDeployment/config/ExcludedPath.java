package com.jetbrains.plugins.webDeployment.config;

import org.jetbrains.annotations.NotNull;

/**
 * A local file or folder that is never transferred to the server.
 */
public class ExcludedPath {
  @NotNull private final String myLocalPath;

  public ExcludedPath(@NotNull String localPath) {
    myLocalPath = localPath;
  }

  @NotNull
  public String getLocalPath() {
    return myLocalPath;
  }

  /**
   * Only local paths are kept here, so none is the parent of a server path.
   */
  public boolean isLocal() {
    return true;
  }

  public boolean isParentForRemotePath(@NotNull WebServerConfig.RemotePath remotePath, @NotNull WebServerConfig server) {
    return false;
  }
}
