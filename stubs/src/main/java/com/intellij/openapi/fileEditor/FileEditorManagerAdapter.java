// Stand-in for the IDE host: a listener of the editors that hears nothing until overridden.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileEditorManagerAdapter implements FileEditorManagerListener {
  @Override
  public void fileClosed(FileEditorManager source, VirtualFile file) {
  }

  @Override
  public void selectionChanged(FileEditorManagerEvent event) {
  }
}
