// Stand-in for the IDE host: a named kind of message on the message bus, with its listener type.
package com.intellij.util.messages;

public class Topic<L> {
  private final String myDisplayName;
  private final Class<L> myListenerClass;

  public Topic(String displayName, Class<L> listenerClass) {
    myDisplayName = displayName;
    myListenerClass = listenerClass;
  }

  public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
    return new Topic<>(displayName, listenerClass);
  }

  public Class<L> getListenerClass() {
    return myListenerClass;
  }

  @Override
  public String toString() {
    return myDisplayName;
  }
}
