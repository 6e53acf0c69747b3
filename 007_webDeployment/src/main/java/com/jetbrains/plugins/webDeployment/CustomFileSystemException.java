package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileSystemException;

/**
 * A file system failure with a message of its own.
 */
public class CustomFileSystemException extends FileSystemException {
  public CustomFileSystemException(String message) {
    super(message);
  }

  public CustomFileSystemException(String message, Throwable cause) {
    super(message, cause);
  }
}
