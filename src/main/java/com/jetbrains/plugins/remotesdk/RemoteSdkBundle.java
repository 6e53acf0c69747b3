/*
 * Formats the remote SDK plug-in's messages by key with MessageFormat.
 */
package com.jetbrains.plugins.remotesdk;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the remote SDK plug-in, from messages/RemoteSdkBundle.properties.
 */
public final class RemoteSdkBundle {
  private static final String BUNDLE = "messages.RemoteSdkBundle";

  private RemoteSdkBundle() {
  }

  @Nls
  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // The bundle is looked up on each call instead of being kept in a field, and ResourceBundle
    // caches the bundles it loads.
    return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), params);
  }
}
