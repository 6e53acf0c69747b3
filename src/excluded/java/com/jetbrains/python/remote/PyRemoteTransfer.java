/*
 * Copies files between the local machine and a remote Python SDK host over a deployment connection
 * built from the SDK's data. It uploads the local helpers tree to the remote helpers path, and it
 * copies remote roots into local roots for a list of path mappings. It also downloads selected
 * remote source files into a local target directory. Each transfer builds a server config and
 * opens a connection, then builds a list of Copy operations. It runs those operations one by one,
 * checking for cancellation before each, under a progress indicator. SourceItem describes one
 * remote file and decides whether its local copy is stale.
 */
package com.jetbrains.python.remote;

import com.google.common.collect.Lists;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.remotesdk.RemoteSdkData;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;
import com.jetbrains.plugins.remotesdk.RemoteTransfer;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import com.jetbrains.python.PythonHelpersLocator;

import java.awt.Component;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PyRemoteTransfer extends RemoteTransfer {
  private static final Logger LOG = Logger.getInstance(PyRemoteTransfer.class);

  public PyRemoteTransfer(@Nullable Project project,
                          @Nullable Component ownerComponent,
                          @NotNull RemoteSdkData data) {
    super(project, ownerComponent, data);
  }

  public void uploadHelpers(boolean modal) {
    // Uploads the whole local helpers root into the SDK's remote helpers path.
    uploadHelpers(modal, Collections.singleton(PythonHelpersLocator.getHelpersRoot().getPath()), getData().getHelpersPath(),
                  "Uploading PyCharm helpers...");
  }

  public void uploadHelpers() {
    // Defaults to a modal upload.
    uploadHelpers(true);
  }

  public void downloadFromRemote(@NotNull final List<PathMappingSettings.PathMapping> mappings) {
    final String myTitle = "Copying remote files...";
    // All work happens inside the task, so it can run either as a new modal task or inline under
    // an existing indicator; see the end of this method.
    final Task.Modal process = new Task.Modal(getProject(), myTitle, false) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        FileTransferConfig fileTransferConfig = RemoteSdkUtil.createFromRemoteSdkData(getData());
        WebServerConfig serverConfig = new WebServerConfig();
        serverConfig.setFileTransferConfig(fileTransferConfig);
        // The id is the prefix plus the config's string form; the same pattern is used in
        // transferSources.
        serverConfig.setId("CopyFromRemote" + serverConfig.toString());

        try {
          RemoteConnection remoteConnection =
            RemoteConnectionManager.getInstance().openConnection(getConnectionOwner(), myTitle, serverConfig,
                                                                 FileTransferConfig.Origin.Default, null, null);
          RemoteSdkExecutionContext context = getRemoteSdkExecutionContext(indicator, remoteConnection, serverConfig);
          context.setServerSideModification(false);


          // All operations are built before any runs, so an unresolvable path aborts the whole
          // batch before anything is copied.
          List<TransferOperation> transferOperations = Lists.newArrayList();
          for (PathMappingSettings.PathMapping mapping : mappings) {
            FileObject remoteFile = remoteConnection.getFileSystem().resolveFile(mapping.getRemoteRoot());
            FileObject localFile = DeploymentPathUtils.getLocalFile(mapping.getLocalRoot());
            TransferOperation operation = new TransferOperation.Copy(remoteFile, localFile);
            transferOperations.add(operation);
          }

          for (TransferOperation operation : transferOperations) {
            // Cancellation is checked between operations, not inside a single copy.
            context.getProgressIndicator().checkCanceled();
            context.getProgressIndicator().setText(operation.getProgressText(context));
            operation.execute(context);
          }
        }
        catch (FileSystemException e) {
          LOG.warn(e);
          // On an authentication failure, a password that was not meant to be stored is cleared so
          // the next attempt asks for it again.
          if (PublishUtils.isAuthFail(e)) {
            PublishUtils.clearPasswordIfNotStored(serverConfig.getFileTransferConfig());
          }
        }
        // Runs after the try/catch, so the flag is set whether or not the copy succeeded.
        // Exceptions other than FileSystemException skip it.
        getData().setHelpersVersionChecked(true);
      }
    };
    // Without a current indicator, the task is started through ProgressManager on the UI thread
    // via invokeAndWaitIfNeeded. Otherwise it runs synchronously with the indicator already in
    // place.
    if (!ProgressManager.getInstance().hasProgressIndicator()) {
      UIUtil.invokeAndWaitIfNeeded(new Runnable() {
        @Override
        public void run() {
          ProgressManager.getInstance().run(process);
        }
      });
    }
    else {
      process.run(ProgressManager.getInstance().getProgressIndicator());
    }
  }

  /**
   * Unlike downloadFromRemote, this runs on the caller's current indicator and lets
   * FileSystemException propagate to the caller instead of logging it.
   */
  public void transferSources(Collection<SourceItem> sourceItems, String targetPath) throws FileSystemException {
    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();

    FileTransferConfig fileTransferConfig = RemoteSdkUtil.createFromRemoteSdkData(getData());
    WebServerConfig serverConfig = new WebServerConfig();
    serverConfig.setFileTransferConfig(fileTransferConfig);
    serverConfig.setId("DownloadSkeletons" + serverConfig.toString());


    RemoteConnection remoteConnection = RemoteConnectionManager.getInstance().openConnection(getConnectionOwner(),
          "Downloading remote skeletons and libraries", serverConfig, FileTransferConfig.Origin.Default, null, null);

    List<TransferOperation> transferOperations = Lists.newArrayList();

    for (SourceItem item : sourceItems) {
      // Only stale items get an operation; see SourceItem.shouldCopy.
      if (item.shouldCopy(targetPath)) {
        TransferOperation transferOperation = createCopyOperation(item, remoteConnection, targetPath);
        transferOperations.add(transferOperation);
      }
    }

    // The context is created after the operation list, so items that need no copy never touch it.
    RemoteSdkExecutionContext context = getRemoteSdkExecutionContext(indicator, remoteConnection, serverConfig);
    context.setServerSideModification(false);

    for (TransferOperation op : transferOperations) {
      context.getProgressIndicator().checkCanceled();
      context.getProgressIndicator().setText(op.getProgressText(context));
      op.execute(context);
    }
  }

  /**
   * Copies the item's remote path to targetPath joined with the item's path relative to its root.
   */
  private static TransferOperation createCopyOperation(SourceItem item, RemoteConnection remoteConnection, String targetPath)
    throws FileSystemException {

    FileObject remoteSkeleton = remoteConnection.getFileSystem().resolveFile(item.getPath());
    FileObject localSkeleton = DeploymentPathUtils.getLocalFile(item.getLocalFile(targetPath).getPath());
    return new TransferOperation.Copy(remoteSkeleton, localSkeleton);
  }

  @NotNull
  @Override
  protected String[] getAdditionalExcludePatterns() {
    // Compiled Python files are excluded in addition to the base class patterns.
    return new String[]{"*.pyc"};
  }

  /**
   * Remote file described by its full path, the root it lives under and its expected size. The
   * root is used to compute where the file lands under a local target.
   */
  public static class SourceItem {
    final private String myPath;
    final private String myRootPath;
    /**
     * Expected byte size, compared with the local file's length.
     */
    final private int mySize;

    public SourceItem(String path, String rootPath, int size) {
      myPath = path;
      myRootPath = rootPath;
      mySize = size;
    }

    public boolean shouldCopy(String targetPath) {
      File target = getLocalFile(targetPath);
      // A local copy is refreshed only if it is missing or its length differs. Example: size 1200
      // and an existing 1200-byte file gives false, even if the contents changed.
      return !target.exists() || (target.length() != getSize());
    }

    public File getLocalFile(String targetPath) {
      // Example: target "/cache" and module "/os.py" give "/cache/os.py".
      return new File(targetPath, getModule());
    }

    public String getPath() {
      return myPath;
    }

    public String getRootPath() {
      return myRootPath;
    }

    public int getSize() {
      return mySize;
    }

    public String getModule() {
      // Strips the root by length only, without checking the prefix. Example: path
      // "/usr/lib/py/os.py" with root "/usr/lib/py" gives "/os.py". A root longer than the path
      // throws.
      return myPath.substring(myRootPath.length());
    }
  }
}
