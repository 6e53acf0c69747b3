// Stand-in for the IDE host: a failure of the SSH library (connection, login, channel or transfer).
package com.intellij.ssh;

public class SshException extends RuntimeException {
  public SshException(String message, Throwable cause) {
    super(message, cause);
  }
}
