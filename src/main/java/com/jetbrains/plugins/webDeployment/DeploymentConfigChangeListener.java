package com.jetbrains.plugins.webDeployment;

/**
 * Hears about changes of the deployment settings.
 */
public interface DeploymentConfigChangeListener {
  void deploymentConfigChanged();

  void optionsChanged();

  void excludedPathsChanged();
}
