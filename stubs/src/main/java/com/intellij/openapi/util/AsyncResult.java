// Stand-in for the IDE host: a result that comes later; callbacks run when it is set.
package com.intellij.openapi.util;

import com.intellij.util.Consumer;

import java.util.ArrayList;
import java.util.List;

public class AsyncResult<T> {
  private final List<Consumer<T>> myConsumers = new ArrayList<>();
  private boolean myDone;
  private T myResult;

  public synchronized AsyncResult<T> setDone(T result) {
    myResult = result;
    myDone = true;
    for (Consumer<T> consumer : myConsumers) consumer.consume(result);
    myConsumers.clear();
    return this;
  }

  public synchronized AsyncResult<T> doWhenDone(Consumer<T> consumer) {
    if (myDone) consumer.consume(myResult);
    else myConsumers.add(consumer);
    return this;
  }
}
