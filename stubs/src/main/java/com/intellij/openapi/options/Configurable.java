// Stand-in for the IDE host: a settings page; the host makes its component, fills it (reset) and,
// on OK, writes it back (apply).
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();

  JComponent createComponent();

  boolean isModified();

  void apply();

  void reset();
}
