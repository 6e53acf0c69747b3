package com.jetbrains.plugins.remotesdk.console;

import com.intellij.execution.CommandLineUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.RemoteCredentialsUtil;
import com.intellij.ssh.SshException;
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.TerminalTabState;
import org.jetbrains.plugins.terminal.TerminalView;

/**
 * Starts the login's shell on the remote host over SSH and shows it in the host's terminal.
 */
public class SshTerminalCachingRunner {
  private final Project myProject;
  @NotNull private final RemoteCredentials myCredentials;
  @NotNull private final Charset myCharset;

  public SshTerminalCachingRunner(Project project, @NotNull RemoteCredentials credentials, @NotNull Charset charset) {
    myProject = project;
    myCredentials = credentials;
    myCharset = charset;
  }

  /**
   * The folder the shell starts in, as a path from the remote root without its leading slash; null
   * for the home folder.
   */
  @Nullable
  public String getCurrentWorkingDir(@Nullable TerminalTabState state) {
    return null;
  }

  /**
   * Opens the terminal; null (with a message) when the shell cannot be started.
   */
  @Nullable
  public TerminalView.Session run() {
    final String dir = getCurrentWorkingDir(null);
    final String command = (dir == null ? "cd" : "cd " + CommandLineUtil.posixQuote("/" + dir)) + " && exec \"${SHELL:-/bin/sh}\" -i";
    try {
      final Process process = RemoteCredentialsUtil.connectionBuilder(myCredentials, myProject).execBuilder(command).execute(0, false);
      return TerminalView.getInstance(myProject).openSession(myCredentials.getUserName() + "@" + myCredentials.getHost(), process, myCharset);
    }
    catch (SshException e) {
      Messages.showErrorDialog(myProject, e.getMessage(), RemoteSdkBundle.message("ssh.console.title"));
      return null;
    }
  }
}
