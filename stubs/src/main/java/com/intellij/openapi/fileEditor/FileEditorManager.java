// Stand-in for the IDE host: the project's open editors, one a file, as tabs of a window (when there
// is a display). Opening a file selects it; selecting is told to the listeners of
// FILE_EDITOR_MANAGER on the Swing thread, as the host does.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class FileEditorManager implements Disposable {
  private final Project myProject;
  private final Map<VirtualFile, FileEditor> myEditors = new LinkedHashMap<>();
  private JFrame myFrame;
  private JTabbedPane myTabs;

  public FileEditorManager(Project project) {
    myProject = project;
    Disposer.register(project, this);
  }

  public static FileEditorManager getInstance(Project project) {
    return project.getComponent(FileEditorManager.class);
  }

  /**
   * focusEditor is ignored here, while the IDE uses it to decide whether the opened editor takes
   * the keyboard focus.
   */
  public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    ApplicationManager.getApplication().invokeAndWait(() -> {
      FileEditor editor;
      synchronized (this) {
        editor = myEditors.get(file);
        if (editor == null) {
          editor = new FileEditor(file);
          myEditors.put(file, editor);
        }
      }
      if (!GraphicsEnvironment.isHeadless()) {
        if (myFrame == null) {
          myFrame = new JFrame("Editors - " + myProject.getName());
          myTabs = new JTabbedPane();
          myFrame.add(myTabs);
          myFrame.setSize(700, 400);
          myFrame.setVisible(true);
        }
        if (myTabs.indexOfComponent(editor.getComponent()) < 0) myTabs.addTab(file.getName(), editor.getComponent());
        myTabs.setSelectedComponent(editor.getComponent());
      }
      myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        .selectionChanged(new FileEditorManagerEvent(this, file));
    });
    return getAllEditors(file);
  }

  public synchronized FileEditor[] getAllEditors(VirtualFile file) {
    FileEditor editor = myEditors.get(file);
    return editor == null ? new FileEditor[0] : new FileEditor[]{editor};
  }

  public synchronized VirtualFile[] getOpenFiles() {
    return myEditors.keySet().toArray(VirtualFile.EMPTY_ARRAY);
  }

  public synchronized boolean isFileOpen(VirtualFile file) {
    return myEditors.containsKey(file);
  }

  public void addTopComponent(FileEditor editor, JComponent component) {
    editor.getTopPanel().add(component);
    editor.getTopPanel().revalidate();
  }

  public void removeTopComponent(FileEditor editor, JComponent component) {
    editor.getTopPanel().remove(component);
    editor.getTopPanel().revalidate();
    editor.getTopPanel().repaint();
  }

  /** For the start and tests: what is shown on top of the editor. */
  public List<Component> getTopComponents(FileEditor editor) {
    return new ArrayList<>(Arrays.asList(editor.getTopPanel().getComponents()));
  }

  @Override
  public void dispose() {
    if (myFrame != null) ApplicationManager.getApplication().invokeLater(myFrame::dispose);
  }
}
