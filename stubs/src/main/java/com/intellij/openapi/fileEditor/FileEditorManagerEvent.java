// Stand-in for the IDE host: the selected editor changed from one file to another.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManagerEvent {
  private final FileEditorManager mySource;
  private final VirtualFile myOldFile;
  private final VirtualFile myNewFile;

  public FileEditorManagerEvent(FileEditorManager source, VirtualFile oldFile, VirtualFile newFile) {
    mySource = source;
    myOldFile = oldFile;
    myNewFile = newFile;
  }

  public FileEditorManager getManager() {
    return mySource;
  }

  public VirtualFile getOldFile() {
    return myOldFile;
  }

  public VirtualFile getNewFile() {
    return myNewFile;
  }
}
