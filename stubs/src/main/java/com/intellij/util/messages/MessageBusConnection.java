// Stand-in for the IDE host: one subscriber's link to a message bus, dropped on dispose.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBusConnection extends Disposable {
  <L> void subscribe(Topic<L> topic, L handler);
}
