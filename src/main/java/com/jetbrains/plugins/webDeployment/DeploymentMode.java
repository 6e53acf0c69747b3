package com.jetbrains.plugins.webDeployment;

/**
 * What started a transfer.
 */
public enum DeploymentMode {
  MANUAL
}
