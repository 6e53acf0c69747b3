package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * One tab of the deployment settings page for the selected server. Tabs are shown in the order of
 * their index. The settings page disposes them when its UI goes.
 */
public interface DeploymentConfigurableTab extends Disposable {
  @NotNull
  String getTitle();

  int getIndex();

  @NotNull
  JComponent createComponent();
}
