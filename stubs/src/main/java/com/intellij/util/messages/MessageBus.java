// Stand-in for the IDE host: delivers each message to the subscribers of its topic, at once, on the
// calling thread. A child bus (a project's) also hears what is published on its parent (the application's).
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
  private final Map<Topic<?>, List<Object>> mySubscribers = new ConcurrentHashMap<>();
  private final List<MessageBus> myChildren = new CopyOnWriteArrayList<>();

  public void addChild(MessageBus child) {
    myChildren.add(child);
  }

  public void removeChild(MessageBus child) {
    myChildren.remove(child);
  }

  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> type = topic.getListenerClass();
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      for (Object handler : mySubscribers.getOrDefault(topic, List.of())) {
        try {
          method.invoke(handler, args);
        }
        catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
      // Every message also goes on to each child bus here; the host's bus lets a topic pick its
      // broadcast direction, with children as only the default.
      for (MessageBus child : myChildren) {
        try {
          method.invoke(child.syncPublisher(topic), args);
        }
        catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
      return null;
    }));
  }

  public MessageBusConnection connect() {
    return new MessageBusConnection() {
      private final List<Runnable> myUnsubscribers = new CopyOnWriteArrayList<>();

      @Override
      public <L> void subscribe(Topic<L> topic, L handler) {
        List<Object> handlers = mySubscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
        handlers.add(handler);
        myUnsubscribers.add(() -> handlers.remove(handler));
      }

      @Override
      public void dispose() {
        for (Runnable unsubscriber : myUnsubscribers) unsubscriber.run();
      }
    };
  }

  public MessageBusConnection connect(Disposable parent) {
    MessageBusConnection connection = connect();
    Disposer.register(parent, connection);
    return connection;
  }
}
