// Stand-in for the IDE host: message boxes. Each prints what it would show.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

public final class Messages {
  private Messages() {
  }

  public static void showErrorDialog(Project project, String message, String title) {
    System.out.println("[" + title + "] " + message);
  }
}
