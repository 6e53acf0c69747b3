package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.util.Key;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data a tab provider shares with its tabs while the settings page is open.
 */
public class SharedDataHolder {
  private final Map<Key<?>, Object> myData = new HashMap<>();

  @SuppressWarnings("unchecked")
  @Nullable
  public <T> T getUserData(@NotNull Key<T> key) {
    return (T)myData.get(key);
  }

  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    myData.put(key, value);
  }
}
