/*
 * Runs an operation against a configured remote server as a cancellable background task. doRun
 * validates the server configuration, makes sure credentials are set, and then either clones a
 * connection supplied by a subclass or opens a new one. It then runs the subclass's
 * executeOperations inside the connection, passing an ExecutionContextBase that records affected
 * local and remote roots and a node to select. When the work ends, the task refreshes the recorded
 * local roots in the virtual file system and publishes a refresh of the remote subtree. If the
 * user closes the project mid-run, the close is held back until the task has finished.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.history.LocalHistoryAction;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.ide.util.DelegatingProgressIndicator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.RefreshSessionImpl;
import com.intellij.ui.GuiUtils;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RemoteHostTask extends Task.Backgroundable {
  private static final Logger LOG = Logger.getInstance(RemoteHostTask.class.getName());

  /**
   * Filled through the context's addAffectedRoot while the operations run, and read in the finally
   * block of doRun to decide what to refresh; the distinct-roots collections keep only
   * non-overlapping roots.
   */
  private final DistinctRootsCollections.SystemIndependentPaths myAffectedLocalRoots;
  private final DistinctRootsCollections.RemotePaths myAffectedRemoteRoots;

  /**
   * Set by scheduleForSelection, where each later call replaces the earlier one, and passed to the
   * server tree refresh as the path and owner to select.
   */
  private Pair<WebServerConfig.RemotePath, Object> myToSelect;
  protected final Object myProjectOrComponent;

  private final WebServerConfig myServerConfig;
  private final PublishConfig myPublishConfig;
  protected final DeploymentMode myDeploymentMode;

  /**
   * Volatile because the project-close listener writes it and the task's own code reads it in the
   * finally block.
   */
  private volatile boolean myProjectCloseRequested;
  /**
   * Set true once doRun's main block ends; the close listener returns it, so a close is refused
   * while the task is still running.
   */
  private volatile boolean myFinished;
  /**
   * Optional; a subclass may set it, and it is finished only after the local refresh session has
   * run.
   */
  protected LocalHistoryAction myLocalHistoryAction;
  protected final DeploymentRevisionTracker myRevisionTracker;

  protected RemoteHostTask(@NotNull Object projectOrComponent, @NotNull final WebServerConfig serverConfig,
                           @NotNull PublishConfig publishConfig, @NotNull String title, final boolean transferInBackground,
                           @NotNull DeploymentRevisionTracker revisionTracker, @NotNull DeploymentMode deploymentMode) {
    // The superclass gets a Project only when one was passed; with a component, myProject stays
    // null, so no close listener is added and balloons are skipped.
    super(projectOrComponent instanceof Project ? (Project)projectOrComponent : null, title, true,
          new PerformInBackgroundOption() {
            public void processSentToBackground() {
            }

            public boolean shouldStartInBackground() {
              return transferInBackground;
            }
          });
    myProjectOrComponent = projectOrComponent;
    myServerConfig = serverConfig;
    myPublishConfig = publishConfig;
    myAffectedLocalRoots = new DistinctRootsCollections.SystemIndependentPaths(SystemInfo.isFileSystemCaseSensitive);
    // With protocol-based access, remote path case rules come from the server setting; otherwise
    // remote paths follow the local file system's rule.
    final boolean caseSensitive = myServerConfig.getFileTransferConfig().getAccessType().isProtocolBased()
                                  ? myServerConfig.isCaseSensitive()
                                  : SystemInfo.isFileSystemCaseSensitive;
    myAffectedRemoteRoots = new DistinctRootsCollections.RemotePaths(caseSensitive);

    myRevisionTracker = revisionTracker;
    myDeploymentMode = deploymentMode;
  }

  public boolean isConditionalModal() {
    return true;
  }

  public void run(@NotNull ProgressIndicator pi) {
    doRun(pi);
  }
  
  /**
   * Returns false on validation failure, on a cancelled credential prompt, when a connection can't
   * be opened, or on cancellation; otherwise returns executeOperations' result. The assertion
   * means each instance runs once.
   */
  protected final boolean doRun(@NotNull final ProgressIndicator pi) {
    LOG.assertTrue(!myFinished);
    final ProgressIndicator effectiveIndicator;
    // Only the operations get the wrapped indicator; the stage texts below are set on pi directly,
    // so they still show.
    if (!canChangeProgressText()) {
      // swallows text updates coming from the operations
      effectiveIndicator = new DelegatingProgressIndicator() {
        @Override
        public void setText(String text) {
        }
      };
    }
    else {
      effectiveIndicator = pi;
    }

    pi.setText(WDBundle.message("validating.server"));
    String validationResult = null;
    try {
      // A timeout is logged but leaves validationResult null, so the run goes on as if validation
      // passed.
      validationResult = myServerConfig.getFileTransferConfig().validateSlow(-1);
    }
    catch (TimeoutException e) {
      LOG.error(e);
    }
    if (validationResult != null) {
      String logFailed = WDBundle.message("operation.failed", getTitle(), StringUtil.decapitalize(validationResult));
      print(logFailed, ConsoleViewContentType.ERROR_OUTPUT);
      showBalloon(MessageType.ERROR, logFailed, true);
      return false;
    }

    final String logCancelled = WDBundle.message("operation.cancelled", getTitle());
    pi.setText(WDBundle.message("logging.in"));
    // A false result here counts as a cancellation by the user, not as an error.
    if (!PublishUtils.ensureAuthSpecified(myServerConfig, myProjectOrComponent, false)) {
      print(logCancelled, ConsoleViewContentType.ERROR_OUTPUT);
      return false;
    }

    final RemoteConnection connection;
    // The existing connection is cloned, so the release in the finally block acts on the clone; a
    // return before the try block skips that finally entirely.
    if (getExistingConnection() != null) {
      connection = getExistingConnection().clone();
    }
    else {
      try {
        connection = RemoteConnectionManager.getInstance().openConnection(
          ConnectionOwnerFactory.createConnectionOwner(myProjectOrComponent), myTitle, myServerConfig,
          FileTransferConfig.Origin.Default, null, null);
      }
      catch (FileSystemException e) {
        LOG.warn(e);
        String logFailed = WDBundle.message("operation.failed", getTitle(), StringUtil.decapitalize(PublishUtils.getMessage(e, true)));
        print(logFailed, ConsoleViewContentType.ERROR_OUTPUT);
        showBalloon(MessageType.ERROR, WDBundle.message("operation.failed", getTitle(), StringUtil.decapitalize(
          PublishUtils.getMessage(e, false))), true);
        // On an authentication failure, a password that was not stored is cleared.
        if (PublishUtils.isAuthFail(e)) {
          PublishUtils.clearPasswordIfNotStored(myServerConfig.getFileTransferConfig());
        }
        return false;
      }
    }
    ProjectManagerListener listener = null;
    try {
      if (myProject != null) {
        ProjectManager.getInstance().addProjectManagerListener(myProject, listener = new ProjectManagerAdapter() {
          @Override
          public boolean canCloseProject(Project project) {
            String title = WDBundle.message("warning.running.dialog.title", getTitle());
            String text = WDBundle.message("warning.running.on.project.close", getTitle());
            int answer = Messages.showOkCancelDialog(myProject, text, title, Messages.getQuestionIcon());
            if (answer != 0) {
              return false;
            }
            myProjectCloseRequested = true;
            effectiveIndicator.cancel();
            return myFinished;
          }
        });
      }

      final ExecutionContextBase context = new ExecutionContextBase() {
        // Roots the operation marks as remote are mapped to server paths; all others become local
        // paths for the VFS refresh.
        public void addAffectedRoot(FileName root, boolean regardAsRemote) {
          if (regardAsRemote) {
            myAffectedRemoteRoots.add(myServerConfig.getRemotePath(root));
          }
          else {
            myAffectedLocalRoots.add(DeploymentPathUtils.getLocalPath(root));
          }
        }

        public ProgressIndicator getProgressIndicator() {
          return effectiveIndicator;
        }

        public FileObject findRemoteFile(WebServerConfig.RemotePath locationAtServer, boolean refreshUpRecursively) throws FileSystemException {
          FileObject result = myServerConfig.findFile(connection.getFileSystem(), locationAtServer);
          // When refreshUpRecursively is set, refreshRemoteFile is given this context for the
          // file; otherwise only the file itself is refreshed.
          if (refreshUpRecursively) {
            DeploymentPathUtils.refreshRemoteFile(result, this);
          } else {
            result.refresh();
          }
          return result;
        }

        public WebServerConfig getServer() {
          return myServerConfig;
        }

        public void scheduleForSelection(WebServerConfig.RemotePath remotePath, Object projectOrComponent) {
          myToSelect = Pair.create(remotePath, projectOrComponent);
        }

        public DeploymentMode getDeploymentMode() {
          return myDeploymentMode;
        }
      };

      // The Boolean from executeOperations becomes doRun's result; cancelling effectiveIndicator,
      // including from a close request, surfaces as the ProcessCanceledException below.
      return connection.executeServerOperation(new Computable<Boolean>() {
        public Boolean compute() {
          return executeOperations(context, connection);
        }
      }, effectiveIndicator);
    }
    catch (ProcessCanceledException e) {
      LOG.debug("cancelled");
      print(logCancelled, ConsoleViewContentType.ERROR_OUTPUT);
      return false;
    }
    finally {
      myFinished = true;
      if (listener != null) ProjectManager.getInstance().removeProjectManagerListener(myProject, listener);
      connection.release();

      // After a close request no refresh is done; the project is closed and disposed later on the
      // event thread.
      if (myProjectCloseRequested) {
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            ProjectUtil.closeAndDispose(myProject);
          }
        });
      }
      else {
        if (!myAffectedLocalRoots.isEmpty()) {
          pi.setText(WDBundle.message("refreshing.local.files"));
          pi.setIndeterminate(true);
          final List<VirtualFile> files = new ArrayList<VirtualFile>(myAffectedLocalRoots.size());
          try {
            // The lookup runs inside a silent write action, on the event thread, that collects the
            // VirtualFiles; paths that can't be found or are invalid are skipped.
            GuiUtils.runOrInvokeAndWait(new Runnable() {
              public void run() {
                AutoUploadComponent.executeWriteActionSilently(myProject, new Runnable() {
                  public void run() {
                    for (String affectedLocalRoot : myAffectedLocalRoots) {
                      VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(affectedLocalRoot);
                      if (file != null && file.isValid()) {
                        files.add(file);
                      }
                    }
                  }
                });
              }
            });
          }
          catch (InvocationTargetException e) {
            LOG.warn(e);
          }
          catch (InterruptedException e) {
            LOG.warn(e);
          }
          final Runnable afterRefreshRunnable = myLocalHistoryAction != null
                                                ? new Runnable() {
                                                  public void run() {
                                                    myLocalHistoryAction.finish();
                                                  }
                                                }
                                                : null;

          // Refresh events are fired in silent mode. The helper method is needed because super
          // inside the nested Runnable would refer to the Runnable, not to RefreshSessionImpl.
          RefreshSessionImpl refreshSession = new RefreshSessionImpl(false, true, afterRefreshRunnable) {
            protected void fireEventsInWriteAction() {
              AutoUploadComponent.executeSilently(myProject, new Runnable() {
                public void run() {
                  doFireEventsInWriteAction();
                }
              });
            }

            private void doFireEventsInWriteAction() {
              super.fireEventsInWriteAction();
            }
          };
          refreshSession.addAllFiles(files);
          refreshSession.launch();
        }
        if (!myAffectedRemoteRoots.isEmpty()) {
          pi.setText(WDBundle.message("refreshing.remote.files"));
          pi.setIndeterminate(true);
          // Listeners on the server tree topic get the remote roots plus the pending selection, or
          // nulls when none was scheduled.
          ServerTreeContentListener notifier = ApplicationManager.getApplication().getMessageBus().syncPublisher(
            WebDeploymentTopics.SERVER_TREE);
          notifier.refreshSubtree(myServerConfig, myAffectedRemoteRoots, false, myToSelect != null ? myToSelect.first : null,
                                  myToSelect != null ? myToSelect.second : null);
        }
      }
    }
  }

  /**
   * Called twice in doRun, once to test and once to clone, so an override must return the same
   * connection both times.
   */
  @Nullable
  protected RemoteConnection getExistingConnection() {
    return null;
  }

  /**
   * Returning false makes doRun hide the operations' progress text updates.
   */
  protected boolean canChangeProgressText() {
    return true;
  }

  /**
   * Runs inside executeServerOperation; report touched paths through base so they get refreshed,
   * and return whether the operation succeeded.
   */
  protected abstract boolean executeOperations(final ExecutionContextBase base, RemoteConnection rConnection);

  protected void print(String message, ConsoleViewContentType consoleViewContentType) {
    // Writes a timestamped line to the file transfer tool window, filtered by the publish config's
    // trace level.
    FileTransferToolWindow.printWithTimestamp(myProject, myServerConfig, message, consoleViewContentType,
                                              myPublishConfig.getTraceLevel());
  }

  protected String getBalloonAnchor() {
    return "File Transfer";
  }

  protected void showBalloon(final MessageType messageType, final String message, boolean isTransferResult) {
    // Posted to the event thread, and skipped when there is no project or it was disposed before
    // the runnable ran.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      public void run() {
        if (myProject == null || myProject.isDisposed()) return;
        PublishUtils.notifyWithBalloon(null, message, messageType.toNotificationType(), null, myProject, getBalloonAnchor());
      }
    });
  }

  public static String getItemsMessage(int count) {
    // The third argument selects the plural form: count 1 passes (1, 1), while count 5 passes (5,
    // 2), as does 0.
    return WDBundle.message("items", count, count == 1 ? 1 : 2);
  }
}
