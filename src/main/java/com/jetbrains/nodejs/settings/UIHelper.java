package com.jetbrains.nodejs.settings;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class UIHelper {
  private UIHelper() {
  }

  /**
   * Widens the field's preferred size, if needed, so that the text fits in it.
   */
  public static void ensureWidthToFitText(@NotNull JTextField textField, @NotNull String text) {
    final Insets insets = textField.getInsets();
    final int width = textField.getFontMetrics(textField.getFont()).stringWidth(text) + insets.left + insets.right + 4;
    final Dimension size = textField.getPreferredSize();
    if (size.width < width) {
      textField.setPreferredSize(new Dimension(width, size.height));
    }
  }
}
