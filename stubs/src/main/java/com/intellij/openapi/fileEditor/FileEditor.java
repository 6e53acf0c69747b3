// Stand-in for the IDE host: an editor of a file, a text area with a place for panels on top.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.Files;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class FileEditor extends UserDataHolderBase {
  private final JPanel myComponent = new JPanel(new BorderLayout());
  private final JPanel myTop = new JPanel();

  public FileEditor(VirtualFile file) {
    myTop.setLayout(new BoxLayout(myTop, BoxLayout.Y_AXIS));
    String text;
    try {
      text = Files.readString(new java.io.File(file.getPath()).toPath());
    }
    catch (IOException e) {
      text = "";
    }
    myComponent.add(myTop, BorderLayout.NORTH);
    myComponent.add(new JScrollPane(new JTextArea(text, 10, 60)), BorderLayout.CENTER);
  }

  public JComponent getComponent() {
    return myComponent;
  }

  /** The place above the text for panels. */
  JPanel getTopPanel() {
    return myTop;
  }
}
