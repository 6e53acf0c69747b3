// Stand-in for the IDE host: the "network error, try again?" dialog. It prints what it would show
// and answers no, so a failed download is not retried.
package com.intellij.util.net;

public final class IOExceptionDialog {
  private IOExceptionDialog() {
  }

  public static boolean showErrorDialog(String title, String text) {
    System.out.println("[" + title + "] " + text);
    return false;
  }
}
