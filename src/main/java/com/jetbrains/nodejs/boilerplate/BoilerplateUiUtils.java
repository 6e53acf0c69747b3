package com.jetbrains.nodejs.boilerplate;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class BoilerplateUiUtils {
  private BoilerplateUiUtils() {
  }

  /**
   * Lays the children out top to bottom, each with the given horizontal alignment (0 is left).
   */
  @NotNull
  public static JPanel newVerticalPanel(float alignmentX, @NotNull Component... children) {
    final JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    for (Component child : children) {
      if (child instanceof JComponent) {
        ((JComponent)child).setAlignmentX(alignmentX);
      }
      panel.add(child);
    }
    return panel;
  }

  /**
   * Lays the children out left to right, each with the given vertical alignment (0.5 is centred).
   */
  @NotNull
  public static JPanel newHorizontalPanel(float alignmentY, @NotNull Component... children) {
    final JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    for (Component child : children) {
      if (child instanceof JComponent) {
        ((JComponent)child).setAlignmentY(alignmentY);
      }
      panel.add(child);
    }
    return panel;
  }
}
