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
}
