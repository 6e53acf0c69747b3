// Stand-in for the IDE host: a settings screen. The host makes its component, shows it, calls reset
// to fill it from the settings and apply when the user presses OK, and disposes its UI when it closes.
package com.intellij.openapi.options;

import org.jetbrains.annotations.Nls;

import javax.swing.JComponent;

public interface Configurable {
  @Nls
  String getDisplayName();

  JComponent createComponent();

  boolean isModified();

  void apply();

  void reset();

  default void disposeUIResources() {
  }
}
