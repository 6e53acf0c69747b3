/*
 * Loads the plugin's Vagrant icon once, in the static initializer, using this class's class loader
 * to resolve the resource path.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class RemoteRunIcons {

  @NotNull
  public static final Icon Vagrant = load("icons/vagrant.svg", -854750150, 0);

  @NotNull
  private static Icon load(@NotNull final String path, int cacheKey, int flags) {
    // The cache key and flags are passed to the icon manager unchanged.
    return IconManager.getInstance().loadRasterizedIcon(path, RemoteRunIcons.class.getClassLoader(), cacheKey, flags);
  }
}
