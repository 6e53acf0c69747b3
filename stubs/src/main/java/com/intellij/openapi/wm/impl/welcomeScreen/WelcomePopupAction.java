// Stand-in for the IDE host: a welcome screen action that fills a group of actions and offers them in
// a popup under the context component; a single one runs without the popup when the subclass says so.
package com.intellij.openapi.wm.impl.welcomeScreen;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;

import java.awt.Component;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class WelcomePopupAction extends AnAction {
  protected abstract void fillActions(DefaultActionGroup group);

  protected abstract String getTextForEmpty();

  protected abstract String getCaption();

  protected abstract boolean isSilentlyChooseSingleOption();

  @Override
  public void actionPerformed(AnActionEvent e) {
    DefaultActionGroup group = new DefaultActionGroup();
    fillActions(group);
    AnAction[] actions = group.getChildren(e);
    if (actions.length == 0) {
      System.out.println(getTextForEmpty());
      return;
    }
    if (actions.length == 1 && isSilentlyChooseSingleOption()) {
      actions[0].actionPerformed(e);
      return;
    }
    JPopupMenu popup = new JPopupMenu(getCaption());
    for (AnAction action : actions) {
      popup.add(new JMenuItem(action.toString())).addActionListener(event -> action.actionPerformed(e));
    }
    Component component = PlatformDataKeys.CONTEXT_COMPONENT.getData(e.getDataContext());
    popup.show(component, 0, component == null ? 0 : component.getHeight());
  }
}
