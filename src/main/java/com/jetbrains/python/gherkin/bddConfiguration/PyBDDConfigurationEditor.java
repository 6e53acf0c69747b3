/*
 * Settings form of a BDD run configuration: the paths to run and the scenario names, one a line,
 * and the extra arguments. resetEditorFrom fills the form from a configuration, applyEditorTo writes
 * it back; blank lines are dropped.
 */
package com.jetbrains.python.gherkin.bddConfiguration;

import com.intellij.openapi.options.SettingsEditor;
import com.jetbrains.python.run.AbstractPythonRunConfiguration;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class PyBDDConfigurationEditor<C extends AbstractPythonRunConfiguration<?>> extends SettingsEditor<PyBDDRunConfiguration<C>> {
  private final JTextArea myWhatRun = new JTextArea(4, 40);
  private final JTextArea myScenarios = new JTextArea(4, 40);
  private final JTextField myAdditionalArguments = new JTextField(40);

  /**
   * @param configuration the configuration the editor is made for; the form is filled from the one
   *                      handed to resetFrom
   */
  public PyBDDConfigurationEditor(@NotNull final PyBDDRunConfiguration<C> configuration) {
  }

  @Override
  protected void resetEditorFrom(@NotNull final PyBDDRunConfiguration<C> configuration) {
    myWhatRun.setText(String.join("\n", configuration.getWhatRun()));
    myScenarios.setText(String.join("\n", configuration.getScenariosAsString()));
    myAdditionalArguments.setText(configuration.getAdditionalArguments());
  }

  @Override
  protected void applyEditorTo(@NotNull final PyBDDRunConfiguration<C> configuration) {
    configuration.setWhatRun(toLines(myWhatRun.getText()));
    configuration.setScenariosAsString(toLines(myScenarios.getText()));
    configuration.setAdditionalArguments(myAdditionalArguments.getText());
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    final JPanel panel = new JPanel(new GridLayout(3, 1, 0, 6));
    panel.add(titled("Paths to run (one a line)", new JScrollPane(myWhatRun)));
    panel.add(titled("Scenario names (one a line)", new JScrollPane(myScenarios)));
    panel.add(titled("Additional arguments", myAdditionalArguments));
    return panel;
  }

  @NotNull
  private static JComponent titled(@NotNull final String title, @NotNull final JComponent component) {
    final JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createTitledBorder(title));
    panel.add(component, BorderLayout.CENTER);
    return panel;
  }

  @NotNull
  private static String[] toLines(@NotNull final String text) {
    final List<String> result = new ArrayList<String>();
    for (final String line : text.split("\n")) {
      if (!line.trim().isEmpty()) {
        result.add(line.trim());
      }
    }
    return result.toArray(new String[result.size()]);
  }
}
