// Stand-in for the IDE host: shows notifications; the stand-in prints each balloon to standard output
// and tells the listeners of TOPIC (on the project's bus, else the application's).
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface Notifications {
  Topic<Notifications> TOPIC = Topic.create("notifications", Notifications.class);

  void notify(Notification notification);

  final class Bus {
    private Bus() {
    }

    public static void notify(Notification notification, Project project) {
      System.out.println(notification);
      (project != null ? project.getMessageBus() : ApplicationManager.getApplication().getMessageBus()).syncPublisher(TOPIC).notify(notification);
    }
  }
}
