// Stand-in for the IDE host: the side of a change that is the file as it is now.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;

public class CurrentContentRevision implements ContentRevision {
  private final FilePath myFile;

  public CurrentContentRevision(FilePath file) {
    myFile = file;
  }

  @Override
  public FilePath getFile() {
    return myFile;
  }
}
