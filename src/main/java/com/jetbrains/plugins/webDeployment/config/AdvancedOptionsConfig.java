/*
 * Reports the accurate timestamps option, which is always NEVER, its only value.
 */
package com.jetbrains.plugins.webDeployment.config;

/**
 * A server's advanced connection options.
 */
public class AdvancedOptionsConfig {
  public enum AccurateTimestamps {
    NEVER
  }

  public AccurateTimestamps getAccurateTimestamps() {
    return AccurateTimestamps.NEVER;
  }
}
