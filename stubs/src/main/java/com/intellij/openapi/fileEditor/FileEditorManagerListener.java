// Stand-in for the IDE host: hears editors being closed and the selected editor changing.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

public interface FileEditorManagerListener {
  Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = Topic.create("file editor manager", FileEditorManagerListener.class);

  void fileClosed(FileEditorManager source, VirtualFile file);

  void selectionChanged(FileEditorManagerEvent event);
}
