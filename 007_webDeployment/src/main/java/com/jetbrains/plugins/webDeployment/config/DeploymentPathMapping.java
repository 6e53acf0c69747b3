package com.jetbrains.plugins.webDeployment.config;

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
