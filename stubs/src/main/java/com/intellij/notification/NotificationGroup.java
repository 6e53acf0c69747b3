// Stand-in for the IDE host: a group of notifications shown as balloons at a tool window.
package com.intellij.notification;

import com.intellij.openapi.ui.MessageType;

public class NotificationGroup {
  private final String myDisplayId;

  private NotificationGroup(String displayId) {
    myDisplayId = displayId;
  }

  public static NotificationGroup toolWindowGroup(String displayId, String toolWindowId, boolean logByDefault) {
    return new NotificationGroup(displayId);
  }

  public Notification createNotification(String content, MessageType type) {
    return new Notification(myDisplayId, "", content, type.toNotificationType());
  }
}
