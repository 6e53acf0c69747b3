// Stand-in for the IDE host: a path under version control, which may no longer exist.
package com.intellij.openapi.vcs;

public interface FilePath {
  String getPath();
}
