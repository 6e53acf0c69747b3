/*
 * Builds a panel that lists the project's modules as checkboxes under a label, and later reports
 * which ones are still checked. The constructor fills two parallel lists with one module and one
 * checkbox per index. getAssociatedModules walks both lists together, so they must keep the same
 * order and length.
 */
package com.jetbrains.nodejs.settings;

import com.google.common.collect.Lists;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.jetbrains.nodejs.boilerplate.BoilerplateUiUtils;

import java.awt.Component;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

/**
 * The usage scope of the core library: one checkbox per module of the project, all checked at first.
 */
public class IdeaModuleSelector {
  private final JComponent myComponent;
  /**
   * Index i here matches index i in myCheckBoxes.
   */
  private final List<Module> myModules = Lists.newArrayList();
  private final List<JCheckBox> myCheckBoxes = Lists.newArrayList();

  public IdeaModuleSelector(@NotNull Project project, @NotNull String nodeVersion) {
    final List<Component> components = Lists.newArrayList();
    components.add(new JLabel("Use Node.js " + nodeVersion + " core library in modules:"));
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      final JCheckBox checkBox = new JCheckBox(module.getName(), true);
      myModules.add(module);
      myCheckBoxes.add(checkBox);
      components.add(checkBox);
    }
    // Alignment 0 puts the label and every checkbox at the left edge.
    myComponent = BoilerplateUiUtils.newVerticalPanel(0, components.toArray(new Component[components.size()]));
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }

  /**
   * The modules whose checkbox is checked, in the project's order.
   */
  @NotNull
  public List<Module> getAssociatedModules() {
    final List<Module> result = Lists.newArrayList();
    for (int i = 0; i < myModules.size(); i++) {
      if (myCheckBoxes.get(i).isSelected()) {
        result.add(myModules.get(i));
      }
    }
    return result;
  }
}
