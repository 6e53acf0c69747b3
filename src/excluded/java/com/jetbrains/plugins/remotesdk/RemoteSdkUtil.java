/*
 * Utility methods that link remote SDK credentials to SSH and SFTP access. They copy credentials
 * into web-deployment server settings and test whether a host is reachable. They also check the
 * remote interpreter and find or create a helpers directory, run commands over SSH, and show
 * browse and error dialogs. Connection checks pick a modal task, a background task or a pooled
 * thread depending on the calling thread, and their results and errors come back through shared
 * Ref holders. The SFTP checks all end in one helper that validates an existing helpers path or
 * creates a numbered directory under the remote home.
 */
package com.jetbrains.plugins.remotesdk;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.intellij.execution.ExecutionExceptionWithAttachments;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.PresentableId;
import com.intellij.remote.RemoteCancelledException;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteFile;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.SshConfigCredentialsHolder;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ui.RemoteSdkUpdatedCallback;
import com.intellij.ssh.ConnectionBuilder;
import com.intellij.ssh.ForceDisconnectListener;
import com.intellij.ssh.RemoteCredentialsUtil;
import com.intellij.ssh.RemoteFileObject;
import com.intellij.ssh.SshException;
import com.intellij.ssh.SshSession;
import com.intellij.ssh.channels.SftpChannel;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.intellij.ssh.interaction.ConnectionOwner;
import com.intellij.ssh.process.CapturingSshProcessHandler;
import com.intellij.ssh.process.SshExecProcess;
import com.intellij.ssh.ui.unified.SshUiData;
import com.intellij.util.EventDispatcher;
import com.intellij.util.ObjectUtils;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.ui.EDT;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.plugins.webDeployment.CustomFileSystemException;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.ServerBrowserDialog;

import java.awt.Component;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JTextField;

import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder; the private constructor stops instantiation.
 */
public final class RemoteSdkUtil {
  private RemoteSdkUtil() {
  }

  private static final Logger LOG = Logger.getInstance(RemoteSdkUtil.class);

  /**
   * Switches the server's transfer settings to SFTP authenticated access and mirrors host, port,
   * auth type and key file, then saves the user name and secret through the credential helper.
   */
  public static void createFromRemoteCredentials(@NotNull WebServerConfig server, @NotNull RemoteCredentials data) {
    FileTransferConfig config = server.getFileTransferConfig();
    config.setAccessType(AccessType.SFTP);
    config.setHost(data.getHost());
    config.setLiteralPort(data.getLiteralPort());
    config.setAnonymous(false);
    config.setAuthType(data.getAuthType());
    config.setPrivateKeyFile(data.getPrivateKeyFile());
    // The secret and its storage mode depend on the auth type, so the two helpers below must stay
    // in step when a new auth type is added.
    WebDeploymentCredentialHelper.saveCredentials(server, data.getUserName(), getDataPassword(data), isMemoryOnly(data));
  }

  /**
   * Picks the secret matching the auth type: the password for PASSWORD, the key passphrase for
   * KEY_PAIR, and none for OPEN_SSH, which carries no secret here.
   */
  @Nullable
  private static String getDataPassword(@NotNull RemoteCredentials data) {
    return switch (data.getAuthType()) {
      case PASSWORD -> data.getPassword();
      case KEY_PAIR -> data.getPassphrase();
      case OPEN_SSH -> null;
    };
  }

  /**
   * Memory-only is the inverse of the matching "store" flag; OPEN_SSH is always memory-only
   * because no secret is passed for it.
   */
  private static boolean isMemoryOnly(@NotNull RemoteCredentials data) {
    return switch (data.getAuthType()) {
      case PASSWORD -> !data.isStorePassword();
      case KEY_PAIR -> !data.isStorePassphrase();
      case OPEN_SSH -> true;
    };
  }

  /**
   * Returns a new mutable list, so callers may change it without touching the manager's server
   * list.
   */
  @NotNull
  public static List<WebServerConfig> getSftpServerList(@Nullable Project project) {
    List<WebServerConfig> config = GroupedServersConfigManager.getInstance(project).getFlattenedServers();
    // Null entries are dropped before the access type is read, which avoids a NullPointerException
    // from the flattened list.
    Predicate<WebServerConfig> filter = input -> input != null && input.getFileTransferConfig().getAccessType() == AccessType.SFTP;
    return Lists.newArrayList(Iterables.filter(config, filter));
  }

  @NotNull
  public static List<SshConfig> getSshConfigList(@Nullable Project project) {
    return SshConfigManager.getInstance(project).getConfigs();
  }

  /**
   * Convenience overload with no update callback; with a null callback the interpreter and helpers
   * checks are skipped and only the SFTP connection is tested.
   */
  public static boolean testConnectionAndCreateHelpersPath(@Nullable Project project,
                                                           @NotNull RemoteSdkCredentials data,
                                                           final @NlsContexts.DialogTitle String title)
    throws RemoteCancelledException, FileSystemException {

    return testConnectionAndCreateHelpersPath(project, data, title, null);
  }

  public static final long TEST_CONNECTION_POLL_TIMEOUT = 100;
  public static final long TEST_CONNECTION_TIMEOUT = 10;

  /**
   * Chooses the strategy by thread: on the EDT the check runs under a cancellable progress task so
   * the UI is not frozen, elsewhere it runs on a pooled thread with a bounded wait.
   */
  public static boolean testConnection(@Nullable Project project, @NotNull RemoteCredentials data) {
    if (EDT.isCurrentThreadEdt()) {
      return testConnectionFromEDT(project, data);
    }
    else {
      return testConnectionFromNonEDT(project, data);
    }
  }

  private static boolean testConnectionFromEDT(@Nullable Project project, @NotNull RemoteCredentials data) {
    // The title shows the target as user@host:port, built from the credentials before connecting.
    @Nls(capitalization = Nls.Capitalization.Title)
    String title = RemoteSdkBundle.message("connecting.to", String.format("%s@%s:%s", data.getUserName(), data.getHost(), data.getPort()));
    return ProgressManager.getInstance().run(new Task.WithResult<>(project, title, true) {
      @Override
      protected @NotNull Boolean compute(@NotNull ProgressIndicator indicator) {
        try {
          // The connect timeout of TEST_CONNECTION_TIMEOUT seconds applies inside the task;
          // runtime failures are logged and reported as a failed connection instead of reaching
          // the caller.
          return doTestConnection(project, data, TEST_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        }
        catch (RuntimeException e) {
          LOG.warn(e);
          return false;
        }
      }
    });
  }

  /**
   * The caller waits at most TEST_CONNECTION_TIMEOUT seconds, the same value as the connect
   * timeout inside the task. Any interrupt, timeout or task failure is logged and gives false; the
   * pooled task is not cancelled here on timeout.
   */
  private static boolean testConnectionFromNonEDT(@Nullable Project project, @NotNull RemoteCredentials data) {
    Future<Boolean> result =
      ApplicationManager.getApplication().executeOnPooledThread(() -> doTestConnection(project, data, TEST_CONNECTION_TIMEOUT, TimeUnit.SECONDS));
    try {
      return result.get(TEST_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
    }
    catch (InterruptedException | TimeoutException | ExecutionException e) {
      LOG.warn(e);
      return false;
    }
  }

  /**
   * Opens an SSH session only to read isConnected, then closes it through try-with-resources. An
   * SshException counts as failure, while other exceptions propagate to the caller.
   */
  public static boolean doTestConnection(@Nullable Project project, @NotNull RemoteCredentials data, long timeout, @NotNull TimeUnit timeUnit) {
    try {
      SshSession session = RemoteCredentialsUtil
        .connectionBuilder(data, project)
        .connect(timeout, timeUnit);
      try (session) {
        return session.isConnected();
      }
    }
    catch (SshException e) {
      return false;
    }
  }

  /**
   * Runs the interpreter and helpers check as a cancellable modal task and turns the outcome into
   * a boolean or a typed exception. The error and result Refs are written by the task and its
   * callbacks and read here after the task ends; result starts as false so an early exit reads as
   * failure.
   */
  public static boolean testConnectionAndCreateHelpersPath(@Nullable final Project project,
                                                           @NotNull final RemoteSdkCredentials data,
                                                           final @NlsContexts.DialogTitle String title,
                                                           @Nullable final RemoteSdkUpdatedCallback updatedCallback)
    throws FileSystemException, RemoteCancelledException {
    final Ref<Exception> error = new Ref<>();
    final Ref<Boolean> result = new Ref<>();
    result.set(false);
    Task.Modal task = new Task.Modal(project, title, true) {
      public void run(@NotNull final ProgressIndicator pi) {
        // The semaphore is lowered once here and raised in the pooled thread's finally block, so
        // the waiting task thread wakes even when the check throws.
        Semaphore done = new Semaphore();
        done.down();

        final EventDispatcher<ForceDisconnectListener> forceDisconnectDispatcher = EventDispatcher.create(ForceDisconnectListener.class);
        // The blocking SSH work runs on a pooled thread, so the task thread can keep polling the
        // indicator for cancellation while it waits.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          try {
            pi.setText(RemoteSdkBundle.message("connecting.to", data.getHost()));

            checkInterpreterAndCreateHelpersDir(project, data, error, result, updatedCallback);
          }
          finally {
            done.up();
          }
        });

        try {
          // Waits for the semaphore but stops when the indicator is cancelled; the pooled check
          // may then still be running.
          ProgressIndicatorUtils.awaitWithCheckCanceled(done, pi);
        }
        finally {
          forceDisconnectDispatcher.getMulticaster().forceDisconnect();
        }
      }

      // On cancellation the error becomes a RemoteCancelledException, which the caller rethrows
      // unchanged.
      public void onCancel() {
        error.set(new RemoteCancelledException(RemoteSdkBundle.message("dialog.message.connection.was.canceled")));
      }

      @Override
      public void onThrowable(@NotNull Throwable err) {
        // Throwables that are not Exceptions, such as Errors, are wrapped so they fit the
        // Exception-typed Ref.
        Exception ex = ObjectUtils.tryCast(err, Exception.class);
        if (ex == null) {
          ex = new Exception(err);
        }
        error.set(ex);
      }
    };

    // With no current indicator a new modal task is started, on the EDT if needed. Otherwise run
    // executes directly on the existing indicator instead of opening a second progress dialog.
    if (!ProgressManager.getInstance().hasProgressIndicator()) {
      UIUtil.invokeAndWaitIfNeeded((Runnable)() -> ProgressManager.getInstance().run(task));
    }
    else {
      task.run(ProgressManager.getInstance().getProgressIndicator());
    }

    // Error mapping: a cancellation and a FileSystemException pass through as they are, and
    // anything else is wrapped in a FileSystemException with the original as its cause.
    if (!error.isNull()) {
      Exception exception = error.get();
      if (exception instanceof RemoteCancelledException) {
        throw (RemoteCancelledException)exception;
      }
      else if (exception instanceof FileSystemException) {
        throw (FileSystemException)exception;
      }
      else {
        throw new FileSystemException("Exception:", exception);
      }
    }

    return result.get();
  }

  /**
   * Variant that returns the resolved helpers path instead of updating credentials.
   * runProcessWithProgressSynchronously shows a cancellable progress dialog, returns the computed
   * path and passes on any exception the computation throws.
   */
  @RequiresBackgroundThread(generateAssertion = false)
  @NotNull
  public static String testConnectionAndCreateHelpersPath(@Nullable Project project,
                                                          @NotNull RemoteCredentials credentials,
                                                          @NotNull @Nls(capitalization = Nls.Capitalization.Title) String title,
                                                          @Nullable String helpersPath,
                                                          @NotNull String defaultHelpersName) throws Exception {
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
      final ProgressIndicator progressIndicator = ProgressManager.getInstance().getProgressIndicator();
      final EventDispatcher<ForceDisconnectListener> forceDisconnectDispatcher = EventDispatcher.create(ForceDisconnectListener.class);

      try {
        progressIndicator.setText(RemoteSdkBundle.message("connecting.to", credentials.getHost()));

        return checkInterpreterAndCreateHelpersDir(project, credentials, helpersPath, defaultHelpersName, progressIndicator);
      }
      finally {
        forceDisconnectDispatcher.getMulticaster().forceDisconnect();
      }
    }, title, true, project);
  }

  /**
   * Opens the SFTP channel itself and hands it to the channel-based overload, which closes it. Any
   * failure, including an SshException thrown by that overload, is stored as a
   * CustomFileSystemException that keeps the original message, and false is returned.
   */
  public static boolean checkInterpreterAndCreateHelpersDir(@Nullable Project project,
                                                            @NotNull RemoteSdkCredentials sdkCredentials,
                                                            @NotNull Ref<? super Exception> error,
                                                            @NotNull Ref<? super Boolean> result,
                                                            @Nullable RemoteSdkUpdatedCallback updateCallback) {
    try {

      // The connection timeout is set to 0 while opening the SFTP channel uses 60.
      SftpChannel channel = RemoteCredentialsUtil
        .connectionBuilder(sdkCredentials, project)
        .withConnectionTimeout(0)
        .openSftpChannel(60);
      return checkInterpreterAndCreateHelpersDir(sdkCredentials, error, result, updateCallback, channel);
    }
    catch (Exception e) {
      error.set(new CustomFileSystemException(e.getMessage(), e));
      return false;
    }
  }


  /**
   * runWithCheckCanceled lets the wait for the SFTP work end when the indicator is cancelled; the
   * channel is opened inside the computation and always closed after the helpers path is resolved.
   */
  @NotNull
  private static String checkInterpreterAndCreateHelpersDir(@Nullable Project project,
                                                            @NotNull RemoteCredentials credentials,
                                                            @Nullable String helpersPath,
                                                            @NotNull String defaultHelpersName,
                                                            @NotNull ProgressIndicator pi) throws Exception {
    return ApplicationUtil.runWithCheckCanceled(() -> {
      SftpChannel channel = RemoteCredentialsUtil
        .connectionBuilder(credentials, project)
        .withConnectionTimeout(0)
        .openSftpChannel(60);
      try (channel) {
        return checkInterpretersAndCreateHelpersDir(channel, helpersPath, defaultHelpersName);
      }
    }, pi);
  }

  /**
   * Takes ownership of the given channel and closes it on every path. The interpreter and helpers
   * checks happen only when an update callback is given; without one, reaching this point already
   * counts as success and result is set to true.
   */
  public static boolean checkInterpreterAndCreateHelpersDir(@NotNull RemoteSdkCredentials sdkCredentials,
                                                            @NotNull Ref<? super Exception> error,
                                                            @NotNull Ref<? super Boolean> result,
                                                            @Nullable RemoteSdkUpdatedCallback updateCallback,
                                                            @NotNull SftpChannel sftpChannel) throws SshException {
    try (sftpChannel) {
      String interpreterPath = sdkCredentials.getInterpreterPath();
      String pathForHelpers = sdkCredentials.getHelpersPath();

      if (updateCallback != null) {
        RemoteFileObject fileObject = sftpChannel.file(interpreterPath);
        // The interpreter must exist and be a regular entry; a directory at that path is rejected
        // like a missing file.
        if (!fileObject.exists() || fileObject.isDir()) {
          error.set(new CustomFileSystemException("Interpreter '" + interpreterPath + "' doesn't exist on remote server"));
          return false;
        }

        String defaultHelpersName = sdkCredentials.getDefaultHelpersName();
        String path = checkInterpretersAndCreateHelpersDir(sftpChannel, pathForHelpers, defaultHelpersName);
        // The credentials are changed and the callback fired only when the resolved path differs,
        // so an unchanged helpers path produces no update notification.
        if (!path.equals(sdkCredentials.getHelpersPath())) {
          sdkCredentials.setHelpersPath(path);
          updateCallback.updated(sdkCredentials);
        }
      }

      result.set(true);
      return true;
    }
    catch (IOException e) {
      // IO failures are reported through the error Ref rather than thrown, matching the Ref-based
      // contract of the callers.
      error.set(e);
      return false;
    }
  }

  /**
   * Caps the numbered fallback names: the base name plus suffixes _1 to _5 are tried before the
   * last SshException is rethrown.
   */
  private static final int MAX_CREATE_DIR_ATTEMPTS = 5;

  /**
   * Resolves where helpers live. A configured path must already be an existing directory and is
   * returned unchanged; otherwise a directory named defaultHelpersName under the remote home is
   * reused or created.
   */
  @NotNull
  private static String checkInterpretersAndCreateHelpersDir(@NotNull SftpChannel sftpChannel,
                                                             @Nullable String pathForHelpers,
                                                             @NotNull String defaultHelpersName) throws IOException {
    if (!StringUtil.isEmpty(pathForHelpers)) {
      RemoteFileObject fileObject = sftpChannel.file(pathForHelpers);
      if (!fileObject.exists() || !fileObject.isDir()) {
        throw new IOException("Directory '" + pathForHelpers + "' doesn't exist on remote server");
      }
      return pathForHelpers;
    }

    // no helper path means it's a fresh interpreter that needs some place to be installed
    final RemoteFile rf = new RemoteFile(sftpChannel.getHome(), defaultHelpersName);
    final String initialPath = rf.getPath();

    String path = initialPath;
    // Each round checks for cancellation, stops at an existing directory and otherwise tries
    // mkdir. For base path P, a failed mkdir on P moves to P_1 (i=0), and so on until the failure
    // at i=5 on P_5, where i+1=6 exceeds 5 and the exception is rethrown.
    for (int i = 0; ; ++i) {
      ProgressManager.checkCanceled();
      RemoteFileObject fileObject = sftpChannel.file(path);
      // An existing directory at the candidate path is reused as is, and the loop exits with that
      // path.
      if (fileObject.exists() && fileObject.isDir()) {
        break;
      }

      try {
        fileObject.mkdir();
        return path;
      }
      catch (SshException e) {
        path = initialPath + "_" + (i + 1);
        if (i + 1 > MAX_CREATE_DIR_ATTEMPTS) throw e;
      }
    }

    return path;
  }

  /**
   * Reports false when the file lacks the owner-write permission bit (octal 0200), when it is
   * owned by uid 0, or when reading its attributes throws. If the SFTP channel cannot be opened at
   * all, the outer catch ignores the failure and the method returns true.
   */
  public static boolean ensureCanWriteFile(@NotNull final ConnectionOwner connectionOwner,
                                           @NotNull RemoteSdkCredentials data,
                                           @NotNull String path) {
    try {
      final SftpChannel sftp = RemoteCredentialsUtil.connectionBuilder(data)
                                                    .withConnectionTimeout(60)
                                                    .openSftpChannel(60);
      try {

        final RemoteFileObject fileObject = sftp.file(path);
        int lastPermissions = fileObject.getPermissions();
        return (lastPermissions & 0200) != 0 && fileObject.getUId() != 0;
      }
      catch (Exception ignored) {
        return false;
      }
      finally {
        // The channel is closed in finally, so it is released whether the attribute checks return
        // or throw.
        sftp.close();
      }
    }
    catch (Exception ignored) {
    }
    return true;
  }

  /**
   * Wraps the credentials in a deployable with a fixed display name, as used by the
   * connection-test and browse dialogs.
   */
  public static CredentialsDeployable createDeployable(RemoteCredentials data) {
    CredentialsDeployable config = new CredentialsDeployable(data);
    config.setName(RemoteSdkBundle.message("config.name.remote.host"));
    return config;
  }

  /**
   * Validates the settings fast first, then runs the SFTP connection check with no project and no
   * callback. Every failure becomes a message string shown in an error dialog; on success an info
   * dialog appears only if reportOnSuccess is set.
   */
  public static boolean testConnection(@NotNull Component component, RemoteSdkCredentials data, boolean reportOnSuccess) {
    Deployable config = createDeployable(data);
    String title = WDBundle.message("test.connection", config.getAccessType().getTitle());
    String error = config.validateFast();
    if (error == null) {
      try {
        if (!testConnectionAndCreateHelpersPath(null, data, title)) {
          error = RemoteSdkBundle.message("error.text.connection.failed");
        }
      }
      catch (FileSystemException e) {
        // The file-system exception's message is turned into user text and capitalized for the
        // dialog.
        error = StringUtil.capitalize(PublishUtils.getMessage(e, false));
      }
      catch (RemoteCancelledException e) {
        error = RemoteSdkBundle.message("error.text.connection.was.cancelled");
      }
    }
    if (error == null) {
      if (reportOnSuccess) {
        Messages.showInfoMessage(component, WDBundle.message("connection.to.successful", data.getHost()), title);
      }
      return true;
    }
    else {
      Messages.showErrorDialog(component, WDBundle.message("connection.to.failed", data.getHost(), error), title);
      return false;
    }
  }

  /**
   * Variant for plain credentials that uses the session-based connection test; null credentials
   * return false without showing any dialog.
   */
  public static boolean testConnection(@NotNull Component component, @Nullable RemoteCredentials data, boolean reportOnSuccess) {
    if (data == null) {
      return false;
    }
    Deployable config = createDeployable(data);
    String title = WDBundle.message("test.connection", config.getAccessType().getTitle());
    String validationInfo = config.validateFast();
    // error is assigned exactly once in each branch so that it is effectively final and can be
    // captured by the dialog lambda below.
    String error;
    if (validationInfo != null) {
      error = validationInfo;
    }
    else if (testConnection(null, data)) {
      error = null;
    }
    else {
      // A failed connection has no detail text, so an empty string marks failure and leaves the
      // message's detail blank.
      error = "";
    }
    if (error == null) {
      if (reportOnSuccess) {
        // Dialogs are posted with invokeLaterIfNeeded, so this method can run off the EDT; it
        // returns before the dialog is shown.
        UIUtil.invokeLaterIfNeeded(
          () -> Messages.showInfoMessage(component, WDBundle.message("connection.to.successful", data.getHost()), title));
      }
      return true;
    }
    else {
      UIUtil.invokeLaterIfNeeded(
        () -> Messages.showErrorDialog(component, WDBundle.message("connection.to.failed", data.getHost(), error), title));
      return false;

    }
  }

  /**
   * Opens a server browser that starts at the path typed in the field. The dialog is attached to
   * the field's project when one is found, and otherwise parented to the field itself. The dialog
   * is returned after show so callers can read the selection.
   */
  public static ServerBrowserDialog showBrowseRemoteDialog(@NotNull @NlsContexts.DialogTitle String title,
                                                           @NotNull JTextField field,
                                                           boolean foldersOnly,
                                                           @NotNull Deployable deployable) {
    WebServerConfig.RemotePath initialPath = new WebServerConfig.RemotePath(field.getText());
    ServerBrowserDialog d;
    @Nullable final Project project = CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(field));
    if (project != null) {
      d = new ServerBrowserDialog(project, deployable, title, foldersOnly, FileTransferConfig.Origin.Default, initialPath);
    }
    else {
      d = new ServerBrowserDialog(field, deployable, title, foldersOnly, FileTransferConfig.Origin.Default, initialPath);
    }
    d.show();
    return d;
  }

  /**
   * Adapter that reads and writes the helpers path and the version-checked flag directly on the
   * given credentials object, so its changes are visible to anyone holding those credentials.
   */
  @NotNull
  public static RemoteTransfer.HelpersTransferConfig newHelpersTransferConfigFromRemoteCredentials(@NotNull final RemoteSdkCredentials myRemoteSdkCredentials) {
    return new RemoteTransfer.HelpersTransferConfig() {
      @NotNull
      @Override
      public String getHelpersPath() {
        return myRemoteSdkCredentials.getHelpersPath();
      }

      @Override
      public void createFileTransferConfig(@NotNull CredentialsDeployable deployable) {
        deployable.resetCredentials(myRemoteSdkCredentials);
      }

      @Override
      public boolean isHelpersVersionChecked() {
        return myRemoteSdkCredentials.isHelpersVersionChecked();
      }

      @Override
      public void setHelpersVersionChecked(boolean checked) {
        myRemoteSdkCredentials.setHelpersVersionChecked(checked);
      }
    };
  }

  /**
   * Checks the connection in the background first, then runs the command over SSH without changing
   * directory and without a pseudo-terminal. runProcess blocks until the command ends and returns
   * its captured output.
   */
  @NotNull
  public static ProcessOutput getProcessOutput(@Nullable Project project,
                                               @NotNull RemoteSdkCredentials data,
                                               @NonNls GeneralCommandLine command) throws RemoteSdkException {
    final ConnectionBuilder connectionBuilder = RemoteCredentialsUtil.connectionBuilder(data, project);
    RemoteSdkSessionUtil.checkConnectionInBackground(connectionBuilder);
    final SshExecProcess process =
      RemoteCredentialsUtil.processBuilder(connectionBuilder, command).withChangeDir(false).withAllocatePty(false).start();
    final CapturingSshProcessHandler processHandler = new CapturingSshProcessHandler(process, null, command.getCommandLineString());
    return processHandler.runProcess();
  }

  /**
   * Returns the chosen remote path, or null when the dialog is cancelled or no path is selected.
   */
  @Nullable
  public static String chooseRemoteFile(@NotNull Project project, @NotNull RemoteCredentials credentials,
                                        boolean foldersOnly) {
    Deployable deployable = createDeployable(credentials);
    ServerBrowserDialog d = new ServerBrowserDialog(project, deployable, RemoteSdkBundle.message("dialog.title.choose.remote.path"),
                                                    foldersOnly, FileTransferConfig.Origin.Default, null);
    d.show();
    if (d.isOK()) {
      WebServerConfig.RemotePath remotePath = d.getPath();

      if (remotePath != null) {
        return remotePath.path;
      }
    }

    return null;
  }

  /**
   * Refreshes stored SSH-config references. Only additional data of the remote SDK type with
   * SSH-config credentials is processed, and only when an id is present.
   */
  public static void updateSshConfigData(@Nullable SdkAdditionalData additionalData, final @NotNull SshConfigManager manager) {
    if (!(additionalData instanceof RemoteSdkAdditionalData)) {
      return;
    }
    ((RemoteSdkAdditionalData)additionalData).switchOnConnectionType(
      new CredentialsCase<SshConfigCredentialsHolder>() {
        @Override
        public CredentialsType<SshConfigCredentialsHolder> getType() {
          return SshConfigCredentialsType.getInstance();
        }

        @Override
        public void process(SshConfigCredentialsHolder credentials) {
          final PresentableId presentableId = credentials.getSshId();
          if (presentableId == null || !presentableId.hasId()) return;

          final SshUiData uiData = manager.findCurrentDataById(presentableId.getId());

          // When the manager knows the id, a fresh presentable id is built from the current
          // config; otherwise the existing id is written back unchanged.
          credentials.setSshId(uiData == null ? presentableId : uiData.getConfig().createPresentableId());
        }
      }
    );
  }

  /**
   * Fills in the id for SSH-config credentials that carry only a name.
   */
  public static void fullyLoadCredentials(@NotNull SdkAdditionalData data, @Nullable Project project) {
    if (!(data instanceof RemoteSdkAdditionalData)) {
      return;
    }

    ((RemoteSdkAdditionalData)data).switchOnConnectionType(
      new CredentialsCase<SshConfigCredentialsHolder>() {
        @Override
        public CredentialsType<SshConfigCredentialsHolder> getType() {
          return SshConfigCredentialsType.getInstance();
        }

        @Override
        public void process(SshConfigCredentialsHolder credentials) {
          // Credentials are skipped when the reference is missing, already has an id or has no
          // name to resolve.
          if (credentials.getSshId() == null || credentials.getSshId().getId() != null || credentials.getSshId().getName() == null) {
            return;
          }
          // The name is resolved through the manager's initial name-to-id mapping; if nothing
          // matches, the credentials are left unchanged.
          final SshConfig config = SshConfigManager.getInstance(project).getConfigFromInitialMappingNameToId(credentials.getSshId().getName());
          if (config != null) {
            credentials.setSshId(config.createPresentableId());
          }
        }
      }
    );
  }

  /**
   * Compares against singleton type instances by identity; the SSH, SSH-config and web-deployment
   * credential types all count as SSH.
   */
  public static boolean isSshCredentialType(final CredentialsType<?> type) {
    return type == SshCredentialsType.getInstance() || type == SshConfigCredentialsType.getInstance() || type == WebDeploymentCredentialsType.getInstance();
  }

  /**
   * Also accepts the Vagrant type, on top of the SSH types above.
   */
  public static boolean isSshOrVagrantCredentialType(final CredentialsType<?> type) {
    return type == VagrantCredentialsType.getInstance() || isSshCredentialType(type);
  }

  /**
   * Prefers the localized message, then the plain message, then an empty string. For exceptions
   * with attachments, stderr and stdout are joined by a blank line and trimmed; if anything is
   * left, it is shown as expandable details in an error dialog with only an OK button.
   */
  public static void showErrorDialog(@Nullable Project project, @NotNull Throwable err, @Nls(capitalization = Nls.Capitalization.Title) @NotNull String title) {
    String message = Optional.ofNullable(err.getLocalizedMessage()).or(() -> Optional.ofNullable(err.getMessage())).orElse("");
    if (err instanceof ExecutionExceptionWithAttachments) {
      @NlsSafe
      String moreInfo = (((ExecutionExceptionWithAttachments)err).getStderr() + "\n\n" + ((ExecutionExceptionWithAttachments)err).getStdout()).trim();
      if (!moreInfo.isEmpty()) {
        Messages.showDialog(project, message, title, moreInfo, new String[]{Messages.getOkButton()}, 0, 0, Messages.getErrorIcon());
        return;
      }
    }
    // Exceptions without attachments, or with empty attachment output, get a plain error dialog
    // with no project context.
    Messages.showErrorDialog(message, title);
  }
}
