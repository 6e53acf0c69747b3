// Stand-in for the IDE host: shows a settings page in a modal dialog; OK applies it when modified.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;

public class ShowSettingsUtil {
  private static final ShowSettingsUtil ourInstance = new ShowSettingsUtil();

  public static ShowSettingsUtil getInstance() {
    return ourInstance;
  }

  public boolean editConfigurable(Project project, Configurable configurable) {
    System.out.println("Settings page opened: " + configurable.getDisplayName());
    DialogWrapper dialog = new DialogWrapper(project) {
      {
        setTitle(configurable.getDisplayName());
        init();
      }

      @Override
      protected JComponent createCenterPanel() {
        JComponent component = configurable.createComponent();
        configurable.reset();
        return component;
      }
    };
    // disposeUIResources is never called on the configurable here, while the IDE's settings dialog
    // calls it when the dialog closes.
    boolean ok = dialog.showAndGet();
    if (ok && configurable.isModified()) configurable.apply();
    return ok;
  }
}
