// Stand-in for the IDE host: an indicator that hands every call on to the current thread's indicator
// (or to a fresh one when the thread has none).
package com.intellij.ide.util;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;

public class DelegatingProgressIndicator implements ProgressIndicator {
  private final ProgressIndicator myDelegate;

  public DelegatingProgressIndicator() {
    ProgressIndicator current = ProgressManager.getInstance().getProgressIndicator();
    myDelegate = current != null ? current : new EmptyProgressIndicator();
  }

  public void start() { myDelegate.start(); }
  public void stop() { myDelegate.stop(); }
  public void cancel() { myDelegate.cancel(); }
  public boolean isCanceled() { return myDelegate.isCanceled(); }
  public void checkCanceled() throws ProcessCanceledException { myDelegate.checkCanceled(); }
  public String getText() { return myDelegate.getText(); }
  public void setText(String text) { myDelegate.setText(text); }
  public void setText2(String text) { myDelegate.setText2(text); }
  public void setIndeterminate(boolean indeterminate) { myDelegate.setIndeterminate(indeterminate); }
}
