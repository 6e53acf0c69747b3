// Stand-in for the IDE host: the one registry of services and components. The start registers each
// class (or a factory for it) as the plug-in descriptor would; an instance is made on first use.
package com.intellij.openapi.components.impl;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.util.messages.MessageBus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ComponentManagerImpl implements ComponentManager {
  private final Map<Class<?>, Supplier<?>> myFactories = new LinkedHashMap<>();
  private final Map<Class<?>, Object> myInstances = new LinkedHashMap<>();
  private volatile boolean myDisposed;
  private final MessageBus myMessageBus = new MessageBus();

  public synchronized <T> void register(Class<T> key, Supplier<? extends T> factory) {
    myFactories.put(key, factory);
    myInstances.remove(key);
  }

  public synchronized <T> void registerInstance(Class<T> key, T instance) {
    myInstances.put(key, instance);
  }

  @Override
  public synchronized <T> T getComponent(Class<T> interfaceClass) {
    Object instance = myInstances.get(interfaceClass);
    if (instance == null) {
      Supplier<?> factory = myFactories.get(interfaceClass);
      if (factory == null) return null;
      instance = factory.get();
      myInstances.put(interfaceClass, instance);
    }
    return interfaceClass.cast(instance);
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    return getComponent(serviceClass);
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public MessageBus getMessageBus() {
    return myMessageBus;
  }

  @Override
  public void dispose() {
    myDisposed = true;
  }
}
