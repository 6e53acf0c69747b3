// Stand-in for the IDE host: message boxes. Each prints what it would show; a question takes the
// answer that the start or a test set with setAnswer, else the first button (0).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.UIManager;

public final class Messages {
  private static volatile int ourAnswer = 0;

  private Messages() {
  }

  public static void setAnswer(int answer) {
    ourAnswer = answer;
  }

  public static void showErrorDialog(Project project, String message, String title) {
    System.out.println("[" + title + "] " + message);
  }

  public static Icon getWarningIcon() {
    return UIManager.getIcon("OptionPane.warningIcon");
  }

  public static Icon getQuestionIcon() {
    return UIManager.getIcon("OptionPane.questionIcon");
  }

  public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
    return showYesNoDialog(message, title, icon);
  }

  public static int showYesNoDialog(String message, String title, Icon icon) {
    return ask(title, message, "Yes/No");
  }

  public static int showOkCancelDialog(Project project, String message, String title, Icon icon) {
    return ask(title, message, "OK/Cancel");
  }

  private static int ask(String title, String message, String buttons) {
    int answer = ourAnswer;
    System.out.println("[dialog " + title + "] " + message + " (" + buttons + ") -> " + (answer == 0 ? "first button" : "second button"));
    return answer;
  }
}
