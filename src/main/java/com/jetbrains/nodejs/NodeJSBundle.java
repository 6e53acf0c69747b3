/*
 * Formats plug-in messages by key. The bundle loads once, when the class initializes, and each
 * call fills the key's pattern with MessageFormat.
 */
package com.jetbrains.nodejs;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

/**
 * The plug-in's messages, from messages/NodeJSBundle.properties.
 */
public class NodeJSBundle {
  private static final ResourceBundle ourBundle = ResourceBundle.getBundle("messages.NodeJSBundle");

  private NodeJSBundle() {
  }

  @NotNull
  public static String message(@NotNull String key, @NotNull Object... params) {
    // A key missing from the bundle makes getString throw MissingResourceException.
    return MessageFormat.format(ourBundle.getString(key), params);
  }
}
