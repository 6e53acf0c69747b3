// Stand-in for the IDE host's GUI-form runtime: an empty component that takes up spare room.
package com.intellij.uiDesigner.core;

import javax.swing.JComponent;

public class Spacer extends JComponent {
}
