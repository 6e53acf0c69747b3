/*
 * Builds the deployment options page from a prompt combo box and a notify check box, and reads and
 * writes the project's PublishConfig through them. The combo's selected index is used as the
 * ordinal of PublishConfig.PromptOnRemoteOverwrite, so its choices must follow that enum's order.
 * reset, isModified and apply read the widgets, so they need createComponent to have run first.
 * apply stores both values and then publishes optionsChanged on the project's message bus.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;

import java.awt.FlowLayout;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The deployment options page: how an upload over a newer server file is noticed, and whether open
 * files are checked for changes on the server (only when there is a way to notice them).
 */
public class PublishOptionsConfigurable implements Configurable {
  @NotNull private final Project myProject;
  private JComboBox<String> myPromptCombo;
  private JCheckBox myNotifyCheckBox;

  public PublishOptionsConfigurable(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public String getDisplayName() {
    return WDBundle.message("publish.options.title");
  }

  @Override
  public JComponent createComponent() {
    // The choices come from one bundle string split on '|'. The number and order of the pieces
    // must match the enum constants, or getPrompt maps a choice to the wrong constant or indexes
    // past the end.
    myPromptCombo = new JComboBox<>(WDBundle.message("publish.options.prompt.choices").split("\\|"));
    myNotifyCheckBox = new JCheckBox(WDBundle.message("publish.options.notify"));
    // Choosing NONE disables the check box, the same rule reset applies to the stored value.
    myPromptCombo.addActionListener(e -> myNotifyCheckBox.setEnabled(getPrompt() != PublishConfig.PromptOnRemoteOverwrite.NONE));
    JPanel prompt = new JPanel(new FlowLayout(FlowLayout.LEFT));
    prompt.add(new JLabel(WDBundle.message("publish.options.prompt")));
    prompt.add(myPromptCombo);
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(prompt);
    panel.add(myNotifyCheckBox);
    return panel;
  }

  @NotNull
  private PublishConfig.PromptOnRemoteOverwrite getPrompt() {
    // With nothing selected the index is -1 and this throws. reset selects a constant's ordinal,
    // which avoids that state.
    return PublishConfig.PromptOnRemoteOverwrite.values()[myPromptCombo.getSelectedIndex()];
  }

  private boolean isNotify() {
    // A ticked box counts as off while NONE is chosen, so notify is stored as false then, and
    // isModified compares against this value rather than the raw box.
    return myNotifyCheckBox.isSelected() && getPrompt() != PublishConfig.PromptOnRemoteOverwrite.NONE;
  }

  @Override
  public boolean isModified() {
    PublishConfig config = PublishConfig.getInstance(myProject);
    return config.getPromptOnRemoteOverwrite() != getPrompt() || config.isNotifyRemoteChanges() != isNotify();
  }

  @Override
  public void apply() {
    PublishConfig config = PublishConfig.getInstance(myProject);
    config.setPromptOnRemoteOverwrite(getPrompt());
    config.setNotifyRemoteChanges(isNotify());
    myProject.getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).optionsChanged();
  }

  @Override
  public void reset() {
    PublishConfig config = PublishConfig.getInstance(myProject);
    myPromptCombo.setSelectedIndex(config.getPromptOnRemoteOverwrite().ordinal());
    myNotifyCheckBox.setSelected(config.isNotifyRemoteChanges());
    myNotifyCheckBox.setEnabled(config.getPromptOnRemoteOverwrite() != PublishConfig.PromptOnRemoteOverwrite.NONE);
  }
}
