// Stand-in for the IDE host: one content root of a module.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public class ContentEntry {
  private final VirtualFile myFile;

  ContentEntry(VirtualFile file) {
    myFile = file;
  }

  public VirtualFile getFile() {
    return myFile;
  }
}
