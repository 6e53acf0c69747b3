// Stand-in for the IDE host: a notification shown in a balloon.
package com.intellij.notification;

public class Notification {
  private final String myGroupId;
  private final String myTitle;
  private final String myContent;
  private final NotificationType myType;

  public Notification(String groupId, String title, String content, NotificationType type) {
    myGroupId = groupId;
    myTitle = title;
    myContent = content;
    myType = type;
  }

  @Override
  public String toString() {
    return "[balloon " + myGroupId + "] " + myType + ": " + (myTitle.isEmpty() ? "" : myTitle + ": ") + myContent;
  }
}
