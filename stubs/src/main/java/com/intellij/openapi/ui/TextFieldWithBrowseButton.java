// Stand-in for the IDE host: a text field with a "..." button that opens a Swing file chooser.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.io.File;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends JPanel {
  private final JTextField myTextField;
  private final JButton myButton = new JButton("...");

  public TextFieldWithBrowseButton(JTextField textField) {
    super(new BorderLayout());
    myTextField = textField;
    add(textField, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
  }

  /**
   * Uses a Swing JFileChooser and reads only isChooseFolders from the descriptor, and the project
   * is ignored; the IDE opens its own file chooser.
   */
  public void addBrowseFolderListener(String title,
                                      String description,
                                      Project project,
                                      FileChooserDescriptor descriptor,
                                      TextComponentAccessor<JTextField> accessor) {
    myButton.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(new File(accessor.getText(myTextField)));
      chooser.setDialogTitle(title);
      chooser.setToolTipText(description);
      chooser.setFileSelectionMode(descriptor.isChooseFolders() ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        accessor.setText(myTextField, chooser.getSelectedFile().getPath());
      }
    });
  }
}
