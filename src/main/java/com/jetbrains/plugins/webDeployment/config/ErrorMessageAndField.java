package com.jetbrains.plugins.webDeployment.config;

import org.jetbrains.annotations.NotNull;

/**
 * A failed settings check: the message and the name of the field to point at.
 */
public class ErrorMessageAndField {
  @NotNull private final String myMessage;
  @NotNull private final String myField;

  public ErrorMessageAndField(@NotNull String message, @NotNull String field) {
    myMessage = message;
    myField = field;
  }

  @NotNull
  public String getMessage() {
    return myMessage;
  }

  @NotNull
  public String getField() {
    return myField;
  }
}
