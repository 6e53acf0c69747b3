/*
 * Adds a single entry that opens the create-web-project wizard to a welcome-screen popup, and
 * shows that popup action only when a platform project-open processor exists and the platform
 * prefix is not Python.
 */
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomePopupAction;
import com.intellij.platform.PlatformProjectOpenProcessor;

import java.awt.Component;

public class CreateWebProjectAction extends WelcomePopupAction {

  protected void fillActions(final DefaultActionGroup group) {
    group.add(new DumbAwareAction() {
      public void actionPerformed(final AnActionEvent e) {
        final Project project = PlatformDataKeys.PROJECT.getData(e.getDataContext());
        final Component component = PlatformDataKeys.CONTEXT_COMPONENT.getData(e.getDataContext());
        // Passes the current project when the data context has one, otherwise the context
        // component.
        CreateWebProjectWizard.createInstance(project != null ? project : component).show();
      }
    });
  }

  protected String getTextForEmpty() {
    return "";
  }

  protected String getCaption() {
    return "";
  }

  protected boolean isSilentlyChooseSingleOption() {
    return true;
  }

  @Override
  public void update(AnActionEvent e) {
    super.update(e);
    // An unset prefix property never equals Python, so then only the processor check decides.
    boolean isEnabled = (PlatformProjectOpenProcessor.getInstanceIfItExists() != null) && !"Python".equals(System.getProperty("idea.platform.prefix"));
    e.getPresentation().setEnabled(isEnabled);
    // Visibility follows enablement, so the action is hidden rather than greyed out.
    e.getPresentation().setVisible(isEnabled);
  }
}
