/*
 * Loads the plug-in's message bundle once, at class load, and formats its messages by key.
 */
package com.jetbrains.plugins.webDeployment;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

/**
 * The web deployment plug-in's messages, from messages/WDBundle.properties.
 */
public final class WDBundle {
  public static final String BUNDLE = "messages.WDBundle";
  private static final ResourceBundle ourBundle = ResourceBundle.getBundle(BUNDLE);

  private WDBundle() {
  }

  @NotNull
  public static String message(@NotNull String key, Object... params) {
    String pattern = ourBundle.getString(key);
    // Without params the pattern is returned as it stands, so MessageFormat quoting is applied
    // only when params are given.
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
