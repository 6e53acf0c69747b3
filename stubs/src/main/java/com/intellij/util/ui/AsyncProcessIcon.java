// Stand-in for the IDE host: the "busy" icon beside a running job; here a plain label.
package com.intellij.util.ui;

import javax.swing.JLabel;

public class AsyncProcessIcon extends JLabel {
  public AsyncProcessIcon(String name) {
    super("\u231B");
    setName(name);
  }
}
