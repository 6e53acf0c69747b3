/*
 * Opens an SSH terminal for a server picked in the deployment server tree, starting in the
 * selected remote directory. update enables the action only for SFTP servers. actionPerformed
 * stores the first selected node's remote path in a field before handing control to the inherited
 * flow. Credentials come from the SSH config found for the deployable's web server config.
 * getRunner builds a runner whose working directory is that stored path.
 */
package com.jetbrains.plugins.remotesdk.console;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.config.unified.SshConfig;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.TerminalTabState;

public class RunSshConsoleInFileAction extends RunSshConsoleAction {
  /**
   * Shared between actionPerformed and getRunner; it keeps its previous value when no server tree
   * is present.
   */
  WebServerConfig.RemotePath remotePath;

  @Override
  public void update(@NotNull AnActionEvent e) {
    final ServerTree serverTree = e.getData(WebDeploymentDataKeys.SERVER_TREE);
    e.getPresentation().setEnabled(serverTree != null && serverTree.getServer().getAccessType() == AccessType.SFTP);
    super.update(e);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent event) {
    final ServerTree serverTree = event.getData(WebDeploymentDataKeys.SERVER_TREE);
    if (serverTree != null) {
      // Only the first selected node counts, even when several are selected.
      remotePath = serverTree.getSelectedNodes()[0].getPath();
    }
    super.actionPerformed(event);
  }

  @Nullable
  @Override
  protected RemoteCredentials getRemoteCredentials(@NotNull AnActionEvent event) {
    Deployable deployable = event.getData(WebDeploymentDataKeys.DEPLOYABLE);
    if (deployable != null) {
      // Without a deployable or a matching SSH config, null is returned.
      SshConfig sshConfig = deployable.computeWebServerConfig().findSshConfig(event.getProject());
      if (sshConfig != null) {
        return sshConfig.copyToCredentials();
      }
    }
    return null;
  }

  @NotNull
  @Override
  protected SshTerminalCachingRunner getRunner(Project project,
                                               SshConsoleOptionsProvider optionsProvider,
                                               RemoteCredentials remoteCredentials) {
    // Leading slashes are stripped, so "/var/www" gives "var/www", while "/" or no path gives
    // null.
    final String dir = remotePath == null || remotePath.path.equals("/") ? null : StringUtil.trimLeading(remotePath.path, '/');
    // The anonymous runner captures dir, so later changes to remotePath do not affect it.
    return new SshTerminalCachingRunner(project, remoteCredentials, optionsProvider.getCharset()) {
      @Nullable
      @Override
      public String getCurrentWorkingDir(@Nullable TerminalTabState state) {
        return dir;
      }
    };
  }
}
