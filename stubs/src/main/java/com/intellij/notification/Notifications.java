// Stand-in for the IDE host: shows notifications; the stand-in prints each balloon to standard output.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

public interface Notifications {
  final class Bus {
    private Bus() {
    }

    public static void notify(Notification notification, Project project) {
      System.out.println(notification);
    }
  }
}
