// Stand-in for the IDE host: settings could not be written.
package com.intellij.openapi.util;

public class WriteExternalException extends Exception {
  public WriteExternalException(String message) {
    super(message);
  }
}
