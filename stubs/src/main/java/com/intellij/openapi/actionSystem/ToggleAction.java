// Stand-in for the IDE host: an action with an on/off state; running it flips the state.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class ToggleAction extends AnAction {
  public ToggleAction(String text, String description, Icon icon) {
    getTemplatePresentation().setText(text);
    getTemplatePresentation().setDescription(description);
    getTemplatePresentation().setIcon(icon);
  }

  public abstract boolean isSelected(AnActionEvent e);

  public abstract void setSelected(AnActionEvent e, boolean state);

  @Override
  public final void actionPerformed(AnActionEvent e) {
    setSelected(e, !isSelected(e));
  }
}
