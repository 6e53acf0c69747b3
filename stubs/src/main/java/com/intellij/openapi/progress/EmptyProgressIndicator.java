// Stand-in for the IDE host: the simple indicator that every task of the stand-in runs with. It keeps
// its text and prints nothing.
package com.intellij.openapi.progress;

public class EmptyProgressIndicator implements ProgressIndicator {
  private volatile boolean myCanceled;
  private volatile String myText;

  @Override
  public void start() {
    myCanceled = false;
  }

  @Override
  public void stop() {
  }

  @Override
  public void cancel() {
    myCanceled = true;
  }

  @Override
  public boolean isCanceled() {
    return myCanceled;
  }

  @Override
  public void checkCanceled() {
    if (myCanceled) throw new ProcessCanceledException();
  }

  @Override
  public String getText() {
    return myText;
  }

  @Override
  public void setText(String text) {
    myText = text;
  }

  @Override
  public void setText2(String text) {
  }

  @Override
  public void setIndeterminate(boolean indeterminate) {
  }
}
