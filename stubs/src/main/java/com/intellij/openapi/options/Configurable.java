// Stand-in for the IDE host: a page of the settings dialog. The host makes its component, resets it,
// asks whether it is modified, applies it on OK or Apply, and disposes its UI when the dialog closes.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();

  JComponent createComponent();

  boolean isModified();

  void apply();

  void reset();

  void disposeUIResources();
}
