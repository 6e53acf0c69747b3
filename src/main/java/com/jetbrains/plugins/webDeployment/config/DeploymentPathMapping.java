package com.jetbrains.plugins.webDeployment.config;

import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;

/**
 * Maps a local folder to a deployment path, which is relative to the server's root folder.
 */
public class DeploymentPathMapping {
  @NotNull private final String myLocalPath;
  @NotNull private final String myDeployPath;

  public DeploymentPathMapping(@NotNull String localPath, @NotNull String deployPath) {
    myLocalPath = localPath;
    myDeployPath = deployPath;
  }

  @NotNull
  public String getLocalPath() {
    return myLocalPath;
  }

  @NotNull
  public String getDeployPath() {
    return myDeployPath;
  }

  /**
   * Where a local path under the local folder goes on the server.
   */
  @NotNull
  public WebServerConfig.RemotePath mapToDeployPath(@NotNull String localPath, @NotNull WebServerConfig server) {
    return new WebServerConfig.RemotePath(DeploymentPathUtils.join(PublishConfig.getRemoteRoot(this, server).path,
                                                                   DeploymentPathUtils.getRelativePath(myLocalPath, localPath)));
  }

  /**
   * The local file a server file under the mapping's server folder comes from.
   */
  @NotNull
  public FileObject mapToLocalFile(@NotNull FileObject remote, @NotNull WebServerConfig server) throws FileSystemException {
    String relative = DeploymentPathUtils.getRelativePath(PublishConfig.getRemoteRoot(this, server).path, remote.getName().getPath());
    return DeploymentPathUtils.getLocalFile(DeploymentPathUtils.join(myLocalPath, relative));
  }

  @Override
  public String toString() {
    return myLocalPath + " -> " + myDeployPath;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DeploymentPathMapping && myLocalPath.equals(((DeploymentPathMapping)o).myLocalPath) &&
           myDeployPath.equals(((DeploymentPathMapping)o).myDeployPath);
  }

  @Override
  public int hashCode() {
    return myLocalPath.hashCode() * 31 + myDeployPath.hashCode();
  }
}
