package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileSystemException;

/**
 * A file system failure with a message of its own (Commons VFS takes a message as the code of one of
 * its own).
 */
public class CustomFileSystemException extends FileSystemException {
  private final String myMessage;

  public CustomFileSystemException(String message) {
    this(message, null);
  }

  public CustomFileSystemException(String message, Throwable cause) {
    super(message, cause);
    myMessage = message;
  }

  @Override
  public String getMessage() {
    return myMessage;
  }
}
