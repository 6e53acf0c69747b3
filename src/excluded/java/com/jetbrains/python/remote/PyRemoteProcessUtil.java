/*
 * Static helpers that run commands through the SSH session of a remote Python SDK. The overloads
 * that take a project first get a session from SshConnectionManager, and the other overloads fill
 * in defaults (no working directory, no sudo). All of them end in the five-argument
 * getProcessOutput. That method builds the command line, optionally wraps it in the chdir helper
 * script, forces unbuffered Python output, starts the process without a pty and returns the
 * captured output.
 */
package com.jetbrains.python.remote;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.project.Project;
import com.intellij.remotesdk.RemoteFile;
import com.intellij.remotesdk.RemoteInterpreterException;
import com.intellij.remotesdk.RemoteSdkData;
import com.intellij.remotesdk.RemoteSshProcess;
import com.jetbrains.plugins.remotesdk.CapturingRemoteProcessHandler;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;
import com.jetbrains.plugins.remotesdk.transport.JschProcess;
import com.jetbrains.plugins.remotesdk.transport.SshConnectionManager;
import com.jetbrains.plugins.remotesdk.transport.SshRunProcessSession;
import com.jetbrains.python.sdk.PythonEnvUtil;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PyRemoteProcessUtil {
  /**
   * File name of the helper script. It is resolved under the SDK's remote helpers path and is
   * inserted after the interpreter when a working directory is requested.
   */
  public static final String CHDIR_RUN_SCRIPT = "chdir_run.py";

  /**
   * Only static members, so the class is never instantiated.
   */
  private PyRemoteProcessUtil() {
  }

  /**
   * @param project current project
   * @return remote ssh process, allocates flag connected with pty
   */
  @NotNull
  public static RemoteSshProcess createRemoteProcess(@Nullable Project project, RemoteSdkData data, GeneralCommandLine commandLine,
                                                     boolean allocatePty) throws RemoteInterpreterException {
    // The session is obtained per call from the shared connection manager; an unavailable
    // connection surfaces as RemoteInterpreterException.
    SshRunProcessSession runProcessSession = SshConnectionManager.getInstance().getSession(project, data);
    // The caller chooses the pty flag, but sudo is always off on this path.
    return RemoteSdkUtil.createRemoteProcess(runProcessSession, data, commandLine, allocatePty, false);
  }

  /**
   * @param runProcessSession session
   * @return remote ssh process, always allocates a pty
   */
  public static JschProcess createRemoteProcess(SshRunProcessSession runProcessSession, RemoteSdkData data,
                                                GeneralCommandLine commandLine) throws RemoteInterpreterException {
    // Unlike the project-based overload, this one hard-codes a pty and no sudo, and returns the
    // transport-level process type.
    return RemoteSdkUtil.createRemoteProcess(runProcessSession, data, commandLine, true, false);
  }

  @NotNull
  public static ProcessOutput getProcessOutput(@Nullable Project project,
                                               @NotNull RemoteSdkData sdkData,
                                               @NonNls String[] cmd) throws RemoteInterpreterException {
    // Defaults to no working directory and no sudo.
    return getProcessOutput(project, sdkData, cmd, null, false);
  }

  @NotNull
  public static ProcessOutput getProcessOutput(@Nullable Project project,
                                               @NotNull RemoteSdkData sdkData,
                                               @NonNls String[] cmd,
                                               @Nullable final String currentDirectory,
                                               boolean startSudo) throws RemoteInterpreterException {
    // Resolves the session first so the session-based overload does the actual work.
    final SshRunProcessSession runProcessSession = SshConnectionManager.getInstance().getSession(project, sdkData);
    return getProcessOutput(runProcessSession, sdkData, cmd, currentDirectory, startSudo);
  }

  /**
   * @param runProcessSession ssh session
   * @param sdkData           remote sdk data
   * @param cmd               command line
   * @return process output, from command
   * @throws RemoteInterpreterException if create remote process failed
   */
  @NotNull
  public static ProcessOutput getProcessOutput(@NotNull SshRunProcessSession runProcessSession,
                                               @NotNull RemoteSdkData sdkData,
                                               @NotNull String[] cmd) throws RemoteInterpreterException {
    // Same defaults as the project-based short form: no working directory, no sudo.
    return getProcessOutput(runProcessSession, sdkData, cmd, null, false);
  }

  /**
   * @param runSession        ssh session
   * @param sdkData           remote sdk data
   * @param cmd               command line
   * @param currentDirectory  current directory to run
   * @param doWithSudo        start with sudo
   * @return process output, from command
   * @throws RemoteInterpreterException if create remote process failed
   */
  @NotNull
  public static ProcessOutput getProcessOutput(@NotNull SshRunProcessSession runSession,
                                               @NotNull RemoteSdkData sdkData,
                                               @NotNull String[] cmd,
                                               @Nullable final String currentDirectory,
                                               boolean doWithSudo)
    throws RemoteInterpreterException {
    GeneralCommandLine commandLine;
    // A working directory is applied by running the chdir helper as the script. The helper
    // receives the directory and then the original arguments, so cmd must contain at least the
    // interpreter.
    if (currentDirectory != null) {
      List<String> prefix = Lists.newArrayList(cmd);
      // Example: cmd ["python", "main.py", "-v"] with directory "/work" becomes ["python",
      // "<helpers>/chdir_run.py", "/work", "main.py", "-v"]. An empty cmd would make this index-1
      // insert throw.
      prefix.add(1, RemoteFile.createRemoteFile(sdkData.getHelpersPath(), CHDIR_RUN_SCRIPT).getPath());
      prefix.add(2, currentDirectory);
      commandLine = new GeneralCommandLine(prefix);
    }
    else {
      commandLine = new GeneralCommandLine(cmd);
    }
    // Replaces any environment with a fresh empty map, so the remote process gets only what is
    // added next. The map must exist before the unbuffered flag is written into it.
    commandLine.setEnvParams(Maps.<String, String>newHashMap());
    // Unbuffered output keeps stdout and stderr from being held back in Python's buffers while the
    // output is captured.
    PythonEnvUtil.setPythonUnbuffered(commandLine.getEnvParams());

    // No pty is allocated here, so stdout and stderr stay separate streams for capture.
    final JschProcess process = RemoteSdkUtil.createRemoteProcess(runSession, sdkData, commandLine, false, doWithSudo);
    final CapturingRemoteProcessHandler processHandler = new CapturingRemoteProcessHandler(process);
    // Runs the remote process through the capturing handler and returns its collected output.
    return processHandler.runProcess();
  }
}
