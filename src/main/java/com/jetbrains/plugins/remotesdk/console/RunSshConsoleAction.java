/*
 * An IDE action that opens an SSH terminal. On each invocation the subclass supplies credentials,
 * and a runner built from them and the project's console charset is run.
 */
package com.jetbrains.plugins.remotesdk.console;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.remote.RemoteCredentials;
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens an SSH terminal on the remote host whose credentials the subclass finds.
 */
public abstract class RunSshConsoleAction extends DumbAwareAction {
  @Override
  public void actionPerformed(@NotNull AnActionEvent event) {
    // event.getProject may return null, and that value is passed on unchanged.
    final Project project = event.getProject();
    final RemoteCredentials credentials = getRemoteCredentials(event);
    // Without credentials the user sees an error dialog and no runner is created.
    if (credentials == null) {
      Messages.showErrorDialog(project, RemoteSdkBundle.message("ssh.console.no.credentials"), RemoteSdkBundle.message("ssh.console.title"));
      return;
    }
    getRunner(project, SshConsoleOptionsProvider.getInstance(project), credentials).run();
  }

  /**
   * The login for the terminal, or null when there is none.
   */
  @Nullable
  protected abstract RemoteCredentials getRemoteCredentials(@NotNull AnActionEvent event);

  /**
   * Subclasses can override this to supply another runner. The default takes only the charset from
   * the options provider.
   */
  @NotNull
  protected SshTerminalCachingRunner getRunner(Project project, SshConsoleOptionsProvider optionsProvider, RemoteCredentials remoteCredentials) {
    return new SshTerminalCachingRunner(project, remoteCredentials, optionsProvider.getCharset());
  }
}
