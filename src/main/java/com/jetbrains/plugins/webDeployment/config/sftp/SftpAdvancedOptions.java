/*
 * SFTP option holder whose clone is a plain shallow Object.clone copy.
 */
package com.jetbrains.plugins.webDeployment.config.sftp;

/**
 * SFTP options shared by all servers.
 */
public class SftpAdvancedOptions implements Cloneable {
  @Override
  public SftpAdvancedOptions clone() {
    try {
      return (SftpAdvancedOptions)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
