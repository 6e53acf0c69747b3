// Stand-in for the IDE host: loads the plug-ins' icons from their class loaders. It checks that the
// art is there and hands out a blank 16x16 icon, as it draws no SVG.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

public class IconManager {
  private static final IconManager ourInstance = new IconManager();

  @NotNull
  public static IconManager getInstance() {
    return ourInstance;
  }

  @NotNull
  public Icon loadRasterizedIcon(@NotNull String path, @NotNull ClassLoader classLoader, int cacheKey, int flags) {
    if (classLoader.getResource(path) == null) {
      throw new IllegalArgumentException("Icon not found: " + path);
    }
    return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), path);
  }
}
