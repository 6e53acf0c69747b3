// Stand-in for the IDE host: a console that keeps what was printed and writes it to standard output.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.project.Project;

public class ConsoleViewImpl implements ConsoleView {
  private final StringBuilder myText = new StringBuilder();

  public ConsoleViewImpl(Project project, boolean viewer) {
  }

  @Override
  public void print(String text, ConsoleViewContentType contentType) {
    synchronized (myText) {
      myText.append(text);
    }
    System.out.print(text);
    System.out.flush();
  }

  public String getText() {
    synchronized (myText) {
      return myText.toString();
    }
  }
}
