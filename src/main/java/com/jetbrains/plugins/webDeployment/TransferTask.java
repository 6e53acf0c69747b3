/*
 * Defines transfer tasks as remote host tasks that always run in manual deployment mode. ListBased
 * works in two steps: a subclass's buildOperationsList scans for TransferOperations and errors,
 * then executeOperations runs them in order against one ExecutionContext. Each result is printed
 * to the console, failures are counted, and a summary ends the run, with a balloon when
 * configured. One failed operation does not stop the rest; only a failed scan or a cancellation
 * ends the run early. ResultWithErrors carries the scan's output from the first step to the
 * second.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.conflicts.RemoteChangeNotifier;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import java.io.IOException;
import java.util.List;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.jetbrains.annotations.NotNull;

/**
 * A remote host task that transfers files.
 */
public abstract class TransferTask extends RemoteHostTask {
  protected TransferTask(@NotNull Object projectOrComponent, @NotNull WebServerConfig server, @NotNull PublishConfig publishConfig,
                         @NotNull String title, boolean transferInBackground, @NotNull DeploymentRevisionTracker revisionTracker) {
    // Every transfer task is created in DeploymentMode.MANUAL, whatever the caller.
    super(projectOrComponent, server, publishConfig, title, transferInBackground, revisionTracker, DeploymentMode.MANUAL);
  }

  /**
   * The transfers a scan found, and what it could not transfer.
   */
  public static class ResultWithErrors {
    @NotNull public final List<TransferOperation> operations;
    @NotNull public final DeploymentPathUtils.ErrorsAndExclusions errors;

    public ResultWithErrors(@NotNull List<TransferOperation> operations, @NotNull DeploymentPathUtils.ErrorsAndExclusions errors) {
      this.operations = operations;
      this.errors = errors;
    }
  }

  /**
   * Builds the list of transfers first, then runs them one by one and prints each and a summary.
   */
  public abstract static class ListBased extends TransferTask {
    private static final Logger LOG = Logger.getInstance(ListBased.class.getName());

    @NotNull private final PublishConfig myPublishConfig;
    /**
     * Passed to each operation as reportAffected, so affected server folders are recorded only
     * when this is set.
     */
    private final boolean myServerModification;
    private final boolean myCanChangeProgressText;
    /**
     * When set, the summary and a failed scan are shown as a balloon as well as printed.
     */
    private final boolean myShowResultBalloon;

    public ListBased(@NotNull Object project, @NotNull ConnectionOwner connectionOwner, boolean serverModification,
                     @NotNull PublishConfig publishConfig, @NotNull Deployable server, @NotNull String title, boolean transferInBackground,
                     boolean canChangeProgressText, boolean showResultBalloon, @NotNull DeploymentRevisionTracker revisionTracker) {
      // Delegates with the server config taken from the Deployable.
      this(project, serverModification, publishConfig, server.getServer(), title, transferInBackground, canChangeProgressText,
           showResultBalloon, revisionTracker);
    }

    public ListBased(@NotNull Object project, boolean serverModification, @NotNull PublishConfig publishConfig,
                     @NotNull WebServerConfig server, @NotNull String title, boolean transferInBackground, boolean canChangeProgressText,
                     boolean showResultBalloon, @NotNull DeploymentRevisionTracker revisionTracker) {
      super(project, server, publishConfig, title, transferInBackground, revisionTracker);
      myPublishConfig = publishConfig;
      myServerModification = serverModification;
      myCanChangeProgressText = canChangeProgressText;
      myShowResultBalloon = showResultBalloon;
    }

    /**
     * Called once per run before any transfer; a FileSystemException here aborts the whole run.
     */
    protected abstract ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException;

    @Override
    protected boolean canChangeProgressText() {
      return myCanChangeProgressText;
    }

    @Override
    protected boolean executeOperations(ExecutionContextBase base, RemoteConnection rConnection) {
      // One context wraps the base for both the scan and every operation, so they share its
      // progress indicator and server.
      ExecutionContext context = new ExecutionContext(base, myPublishConfig);
      ProgressIndicator indicator = context.getProgressIndicator();
      ResultWithErrors list;
      try {
        list = buildOperationsList(context);
      }
      catch (FileSystemException e) {
        // On a failed scan the cause is logged, printed and optionally shown as a balloon, and
        // false is returned with nothing transferred.
        LOG.warn(e);
        String failed = WDBundle.message("operation.failed", getTitle(), StringUtil.decapitalize(PublishUtils.getMessage(e, true)));
        print(failed, ConsoleViewContentType.ERROR_OUTPUT);
        if (myShowResultBalloon) showBalloon(MessageType.ERROR, failed, true);
        return false;
      }
      // Exclusions are printed as normal output and never count against success.
      for (String excluded : list.errors.getExcluded()) {
        print(WDBundle.message("transfer.excluded", excluded), ConsoleViewContentType.NORMAL_OUTPUT);
      }
      // Scan errors are printed as errors, and each one counts as a failure in the summary.
      for (String error : list.errors.getErrors()) {
        print(error, ConsoleViewContentType.ERROR_OUTPUT);
      }
      int transferred = 0;
      int failed = 0;
      for (TransferOperation operation : list.operations) {
        // Checked before each operation, so a cancel throws and skips the rest along with the
        // summary.
        indicator.checkCanceled();
        indicator.setText(operation.getLocal().getPath());
        try {
          operation.execute(context, myServerModification);
          // Base revisions are recorded only for files and only when the remote overwrite prompt
          // is not NONE; the local item is turned into a Commons VFS FileObject for the notifier.
          if (!operation.getLocal().isDirectory() &&
              myPublishConfig.getPromptOnRemoteOverwrite() != PublishConfig.PromptOnRemoteOverwrite.NONE) {
            operation.putBaseRevision(context, myRevisionTracker);
            RemoteChangeNotifier.getInstance(myProject).updateNotificationsForLocalItem(VFS.getManager().toFileObject(operation.getLocal()), context);
          }
          print(operation.toString(), ConsoleViewContentType.NORMAL_OUTPUT);
          transferred++;
        }
        catch (IOException e) {
          LOG.warn(e);
          print(WDBundle.message("transfer.failed", operation.getLocal().getPath(), PublishUtils.getMessage(e, true)),
                ConsoleViewContentType.ERROR_OUTPUT);
          failed++;
        }
      }
      // For example, five operations with one failure and two scan errors count four transferred
      // and three failures, so the run fails.
      boolean success = failed == 0 && list.errors.getErrors().isEmpty();
      String summary = success
                       ? WDBundle.message("transfer.summary.completed", getTitle(), getItemsMessage(transferred))
                       : WDBundle.message("transfer.summary.failed", getTitle(), getItemsMessage(transferred),
                                          failed + list.errors.getErrors().size());
      print(summary, success ? ConsoleViewContentType.SYSTEM_OUTPUT : ConsoleViewContentType.ERROR_OUTPUT);
      if (myShowResultBalloon) showBalloon(success ? MessageType.INFO : MessageType.ERROR, summary, true);
      return success;
    }
  }
}
