// Stand-in for the IDE host: the selected editor changed to another file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManagerEvent {
  private final VirtualFile myNewFile;

  public FileEditorManagerEvent(FileEditorManager source, VirtualFile newFile) {
    myNewFile = newFile;
  }

  public VirtualFile getNewFile() {
    return myNewFile;
  }
}
