// Stand-in for the IDE host: a settings form for one object; the host makes the component once,
// fills it from the object (resetFrom) and writes it back to the object (applyTo).
package com.intellij.openapi.options;

import javax.swing.JComponent;

public abstract class SettingsEditor<Settings> {
  private JComponent myComponent;

  protected abstract void resetEditorFrom(Settings s);

  protected abstract void applyEditorTo(Settings s);

  protected abstract JComponent createEditor();

  public JComponent getComponent() {
    if (myComponent == null) {
      myComponent = createEditor();
    }
    return myComponent;
  }

  public void resetFrom(Settings s) {
    getComponent();
    resetEditorFrom(s);
  }

  public void applyTo(Settings s) {
    getComponent();
    applyEditorTo(s);
  }
}
