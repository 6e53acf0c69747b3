// Stand-in for the IDE host: a holder of services and components (the project, the application).
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

public interface ComponentManager extends Disposable {
  <T> T getComponent(Class<T> interfaceClass);

  <T> T getService(Class<T> serviceClass);

  boolean isDisposed();

  MessageBus getMessageBus();
}
