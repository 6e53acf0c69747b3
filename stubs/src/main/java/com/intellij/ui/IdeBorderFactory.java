// Stand-in for the IDE host: titled borders, from Swing's BorderFactory.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class IdeBorderFactory {
  private IdeBorderFactory() {
  }

  public static Border createTitledBorder(String title) {
    return BorderFactory.createTitledBorder(title);
  }

  public static Border createTitledBorder(String title, boolean addIndent) {
    return BorderFactory.createTitledBorder(title);
  }
}
