package com.jetbrains.plugins.webDeployment.ui.config;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;

/**
 * A tab that only says why there is nothing to edit, such as for the default project.
 */
public class DeploymentConfigurableTabStub implements DeploymentConfigurableTab {
  @NotNull private final String myTitle;
  private final int myIndex;
  @NotNull private final String myText;

  public DeploymentConfigurableTabStub(@NotNull String title, int index, @NotNull String text) {
    myTitle = title;
    myIndex = index;
    myText = text;
  }

  @NotNull
  public String getTitle() {
    return myTitle;
  }

  public int getIndex() {
    return myIndex;
  }

  @NotNull
  public JComponent createComponent() {
    return new JLabel(myText, SwingConstants.CENTER);
  }

  public void dispose() {
  }
}
