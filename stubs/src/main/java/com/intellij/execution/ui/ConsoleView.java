// Stand-in for the IDE host: a console that text is printed to.
package com.intellij.execution.ui;

public interface ConsoleView {
  void print(String text, ConsoleViewContentType contentType);
}
