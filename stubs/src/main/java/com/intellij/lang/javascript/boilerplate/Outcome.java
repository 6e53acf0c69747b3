// Stand-in for the JavaScript plug-in: the result of a download: a value, an exception, or cancelled.
package com.intellij.lang.javascript.boilerplate;

public final class Outcome<V> {
  private final V myData;
  private final boolean myCancelled;
  private final Exception myException;

  private Outcome(V data, boolean cancelled, Exception exception) {
    myData = data;
    myCancelled = cancelled;
    myException = exception;
  }

  public static <V> Outcome<V> createNormal(V data) {
    return new Outcome<>(data, false, null);
  }

  public static <V> Outcome<V> createAsCancelled() {
    return new Outcome<>(null, true, null);
  }

  public static <V> Outcome<V> createAsException(Exception e) {
    return new Outcome<>(null, false, e);
  }

  public V get() {
    return myData;
  }

  public boolean isCancelled() {
    return myCancelled;
  }

  public Exception getException() {
    return myException;
  }
}
