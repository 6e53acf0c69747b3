// Stand-in for the IDE host: the host's own icons, as blank placeholders.
package com.intellij.icons;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

public final class AllIcons {
  public static final class Debugger {
    public static final Icon Console = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "console");
  }
}
