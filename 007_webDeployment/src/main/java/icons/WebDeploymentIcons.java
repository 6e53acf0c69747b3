package icons;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;

/**
 * Holder for icons of the web deployment plugin. The art is a blank placeholder.
 */
public final class WebDeploymentIcons {
  @NotNull
  public static final Icon DefaultServer = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

  private WebDeploymentIcons() {
  }
}
