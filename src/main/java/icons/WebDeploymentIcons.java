package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Holder for icons of the web deployment plugin, loaded through this class's own class loader. The art
 * is a blank placeholder.
 */
public final class WebDeploymentIcons {
  @NotNull
  public static final Icon DefaultServer = load("icons/webDeployment/defaultServer.svg", 0, 0);

  private WebDeploymentIcons() {
  }

  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, WebDeploymentIcons.class.getClassLoader(), cacheKey, flags);
  }
}
