/*
 * Loads the plugin's Vagrant SVG icon once, when the class initializes, through IconManager, and
 * exposes it as a shared constant.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Holder for icons of the plugin
 */
public final class VagrantIcons
{
    @NotNull
    public static final Icon Vagrant = load("icons/vagrant.svg", -854750150, 0);

    @NotNull
    private static Icon load(@NotNull String path, int cacheKey, int flags)
    {
        // The class's own loader is passed so the path resolves against the classpath that loaded
        // VagrantIcons; cacheKey and flags pass through unchanged.
        return IconManager.getInstance().loadRasterizedIcon(path, VagrantIcons.class.getClassLoader(), cacheKey, flags);
    }
}
