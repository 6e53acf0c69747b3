// Stand-in for the IDE host: a path of the local file system under version control.
package com.intellij.openapi.vcs;

public class LocalFilePath implements FilePath {
  private final String myPath;

  public LocalFilePath(String path) {
    myPath = path.replace('\\', '/');
  }

  @Override
  public String getPath() {
    return myPath;
  }
}
