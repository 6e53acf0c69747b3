// Stand-in for the IDE host: the progress of a running task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  void start();

  void stop();

  void cancel();

  boolean isCanceled();

  void checkCanceled() throws ProcessCanceledException;

  String getText();

  void setText(String text);

  void setText2(String text);

  void setIndeterminate(boolean indeterminate);
}
