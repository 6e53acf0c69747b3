// Stand-in for the IDE host: the panel put on top of an editor, showing a message.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EditorNotificationPanel extends JPanel {
  private final JLabel myLabel = new JLabel();

  public EditorNotificationPanel() {
    super(new BorderLayout());
    setBackground(new Color(0xF5, 0xEA, 0xC1));
    setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    add(myLabel, BorderLayout.CENTER);
  }

  public void setText(String text) {
    myLabel.setText(text);
  }

  public String getText() {
    return myLabel.getText();
  }
}
