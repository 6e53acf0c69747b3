/*
 * Warns in the editor when the copy of an open local file on the default deployment server has
 * changed. Checks start on a file's first selection, on any deployment configuration change, or
 * when callers report that a local or remote item was transferred. Each check bumps a per-file
 * version on the UI thread and then runs as a cancellable background task. The task connects to
 * the server and compares the remote file with the stored base revision and with the local file.
 * Its result is swapped into every editor of that file unless a newer check has been scheduled. A
 * shared counter of consecutive failures decides when errors are also shown as balloons.
 */
package com.jetbrains.plugins.webDeployment.conflicts;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.AbstractProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerAdapter;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.containers.HashSet;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.CustomFileSystemException;
import com.jetbrains.plugins.webDeployment.DeploymentConfigChangeListener;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTrackerBase;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.FileTransferUtil;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.config.AdvancedOptionsConfig;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;
import com.jetbrains.plugins.webDeployment.ui.PublishOptionsConfigurable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.HyperlinkEvent;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Show notifications on editor, for files that were changed in remote location.
 */
public class RemoteChangeNotifier extends AbstractProjectComponent {
  private static final Logger LOG = Logger.getInstance(RemoteChangeNotifier.class.getName());
  /**
   * Stored on each FileEditor; holds the panel currently attached to that editor, so it can be
   * removed before a replacement is added.
   */
  private static final Key<EditorNotificationPanel> PANEL_KEY = Key.create("remoteFilesConflictsPanel");
  /**
   * Stored on each VirtualFile; a counter that is bumped for every check scheduled for the file,
   * so only the newest check may change its panels.
   */
  private static final Key<Integer> VERSION_KEY = Key.create("remoteFilesConflictsVersion");

  /**
   * Notification group id for the error balloons shown by showErrorMessage.
   */
  @NonNls private static final String REMOTE_FILES_MERGING_TOOL_WINDOW_GROUP = "Remote files merging";

  private final Project myProject;
  private final FileEditorManager myFileEditorManager;
  private final PublishConfig myConfig;
  private final DeploymentRevisionTracker myRevisionTracker;
  /**
   * Local files already selected once while notifications were on; only the first selection of a
   * file starts a check. Entries are dropped when the last editor closes, or all at once when the
   * option is turned off.
   */
  private final Set<VirtualFile> myOpenFiles = new HashSet<VirtualFile>();
  /**
   * Consecutive failed checks across all files. Any successful check resets it to 0; value 1 adds
   * a balloon to the console error, and value 10 triggers complainOnFailures.
   */
  private final AtomicInteger myFailureCount = new AtomicInteger(0);

  public static RemoteChangeNotifier getInstance(Project project) {
    return project.getComponent(RemoteChangeNotifier.class);
  }

  protected RemoteChangeNotifier(Project project) {
    super(project);
    myProject = project;

    myFileEditorManager = FileEditorManager.getInstance(myProject);
    myConfig = PublishConfig.getInstance(myProject);
    myRevisionTracker = ProjectDeploymentRevisionTracker.getInstance(myProject);

    // The connection is tied to the project as its disposable parent, so both subscriptions end
    // when the project is disposed.
    MessageBusConnection connection = project.getMessageBus().connect(project);
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerAdapter() {
      @Override
      public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        // The file is forgotten only when no editor shows it any more; closing one of two split
        // editors keeps it, so reselecting it does not start a new check.
        if (myConfig.isNotifyRemoteChanges() && source.getAllEditors(file).length == 0) {
          myOpenFiles.remove(file);
        }
      }

      @Override
      public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        if (myConfig.isNotifyRemoteChanges()) {
          final VirtualFile newFile = event.getNewFile();
          // No new file when the selection moves to nothing, for example after closing the last
          // tab.
          if (newFile == null) return;

          // do not update for non-local files
          if (!newFile.isInLocalFileSystem()) return;

          // Set.add returns false for a file already seen, so switching back to its tab does not
          // reconnect to the server.
          if (myOpenFiles.add(newFile)) {
            // first selection
            updateNotifications(newFile);
          }
        }
      }
    });

    connection.subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG, new DeploymentConfigChangeListener() {
      public void deploymentConfigChanged() {
        update();
      }

      @Override
      public void optionsChanged() {
        update();
      }

      @Override
      public void excludedPathsChanged() {
        update();
      }

      // Rechecks every open file. When notifications were just turned off, getNotificationCreator
      // returns null, which removes the existing panels. Clearing the seen-set afterwards makes
      // the first selection after re-enabling trigger a check again.
      private void update() {
        for (VirtualFile file : myFileEditorManager.getOpenFiles()) {
          updateNotifications(file);
        }
        if (!myConfig.isNotifyRemoteChanges()) {
          myOpenFiles.clear();
        }
      }
    });
  }


  /**
   * @param fileObject file-object we are updated remote file for
   * @param config contains mappings that define subtree of local files for the file
   */
  public void updateNotificationsForRemoteItem(@NotNull FileObject fileObject, PublishConfig config, WebServerConfig serverConfig)
    throws FileSystemException {
    // Only transfers to the default server matter, because every check compares against that
    // server.
    if (!serverConfig.getId().equals(config.getDefaultServerIdAndName().getFirst())) return;

    // The nearest mapping whose remote root contains the item gives one local counterpart. If that
    // is a directory, updateNotifications covers every open file beneath it.
    final Pair<DeploymentPathMapping, String> parentPair =
      config.getNearestMappingDeploy2Local(fileObject, false, Deployable.create(serverConfig));
    final DeploymentPathMapping parent = parentPair.getFirst();
    if (parent != null) {
      final FileObject source = parent.mapToLocalFile(fileObject, serverConfig);
      updateNotificationsForLocalItem(source);
    }

    // The remote item may also be an ancestor of other mapping roots; each such mapping's local
    // root is refreshed as well.
    final Pair<Collection<DeploymentPathMapping>, Collection<WebServerConfig.RemotePath>> childMappingsPair =
      config.getChildMappingsDeploy2Local(fileObject, Deployable.create(serverConfig));
    for (DeploymentPathMapping mapping : childMappingsPair.getFirst()) {
      final FileObject localRoot = DeploymentPathUtils.getLocalFile(mapping.getLocalPath());
      // A local path that cannot be resolved to a file object is skipped.
      if (localRoot == null) {
        // don't do anything
        continue;
      }
      updateNotificationsForLocalItem(localRoot);
    }
  }

  /**
   * Same default-server filter as the other entry points, taking the server and config from the
   * execution context.
   */
  public void updateNotificationsForLocalItem(@NotNull final FileObject fileObject, @NotNull final ExecutionContext context)
    throws FileSystemException {
    if (!context.getServer().getId().equals(context.getConfig().getDefaultServerIdAndName().getFirst())) {
      return;
    }

    updateNotificationsForLocalItem(fileObject);
  }

  private void updateNotificationsForLocalItem(@NotNull final FileObject fileObject) throws FileSystemException {
    // Maps the VFS2 file object to the IDE's VirtualFile through its URL; if none is found, there
    // is nothing open to update.
    final VirtualFile file = VfsUtil.findFileByURL(fileObject.getURL());
    if (file != null) {
      updateNotifications(file);
    }
  }

  public void updateNotifications(@NotNull final VirtualFile file, @NotNull final PublishConfig publishConfig,
                                  @NotNull final WebServerConfig server) {
    if (!server.getId().equals(publishConfig.getDefaultServerIdAndName().getFirst())) return;

    updateNotifications(file);
  }

  /**
   * Collects the affected open files on the UI thread and starts one background check per file. A
   * directory selects every open file under it; a plain file is checked only if it is open.
   */
  private void updateNotifications(@NotNull final VirtualFile file) {
    final Runnable action = new Runnable() {
      public void run() {
        // The project may have been disposed between invokeLater and this run.
        if (myProject.isDisposed()) return;

        final String serverId = myConfig.getDefaultServerIdAndName().getFirst();
        // Without a default server, or if its id no longer resolves to a server, no check is
        // started and existing panels stay unchanged.
        if (serverId == null) return;
        final WebServerConfig serverConfig = WebServersConfigManager.getInstance().findServer(serverId);
        if (serverConfig == null) return;

        final List<VirtualFile> files = new ArrayList<VirtualFile>();
        if (file.isDirectory()) {
          for (VirtualFile openFile : myFileEditorManager.getOpenFiles()) {
            if (VfsUtilCore.isAncestor(file, openFile, false)) {
              files.add(openFile);
            }
          }
        }
        else if (myFileEditorManager.isFileOpen(file)) {
          files.add(file);
        }

        for (final VirtualFile currentFile : files) {
          final String title = WDBundle.message("progress.title.for.change.notifier", currentFile.getPresentableName());
          // The version is taken before the task starts; updateNotificationForAllEditors later
          // compares it with the latest one to discard stale results.
          final int version = incAndGetNotificationVersion(currentFile);
          ProgressManager.getInstance().run(new Task.Backgroundable(myProject, title, true) {
            private RemoteChangeNotificationPanelCreator myCreator;

            @Override
            public void run(@NotNull ProgressIndicator pi) {
              // Runs off the UI thread. A null creator means no warning and removes any panel
              // already shown.
              myCreator = getNotificationCreator(currentFile, pi, serverConfig);
            }

            @Override
            public void onCancel() {
              // A cancelled check shows a Cancel panel instead of leaving the previous state in
              // place.
              myCreator = new RemoteChangeNotificationPanelCreator.Cancel(currentFile, myProject, myConfig, serverConfig);
              updateNotificationForAllEditors(currentFile, myCreator, version);
            }

            public void onSuccess() {
              updateNotificationForAllEditors(currentFile, myCreator, version);
            }
          });
        }
      }
    };

    // Editor state and the open-file list are read on the dispatch thread, so calls from other
    // threads are re-posted there.
    if (!ApplicationManager.getApplication().isDispatchThread()) {
      ApplicationManager.getApplication().invokeLater(action);
    }
    else {
      action.run();
    }
  }

  /**
   * if newer version came before this update method, do nothing
   */
  private void updateNotificationForAllEditors(@NotNull final VirtualFile file,
                                               @Nullable RemoteChangeNotificationPanelCreator creator,
                                               int version) {
    // Example: checks with versions 0 and 1 are scheduled, and check 1 finishes first and shows
    // its panel. When check 0 finishes later, 0 < 1, so its result is dropped. An equal version is
    // accepted.
    synchronized (LOCK) {
      final int currentVersion = getNotificationVersion(file);
      if (version < currentVersion) return;
      for (FileEditor editor : myFileEditorManager.getAllEditors(file)) {
        // Each editor gets its own panel instance from the creator, since one Swing component
        // cannot be shown in two editors.
        updateNotificationForTheEditor(file, editor, creator == null ? null : creator.createPanel(editor));
      }
    }
  }

  /**
   * Guards the per-file versions and the panel swaps, so a version check and the resulting panel
   * change happen atomically.
   */
  private final Object LOCK = new Object();

  /**
   * The first call for a file stores and returns 0, and each later call returns one more (0, 1, 2,
   * ...).
   */
  private int incAndGetNotificationVersion(final VirtualFile file) {
    synchronized (LOCK) {
      Integer version = file.getUserData(VERSION_KEY);
      if (version == null) {
        version = 0;
      }
      else {
        ++ version;
      }
      file.putUserData(VERSION_KEY, version);
      return version;
    }
  }

  /**
   * A file that was never versioned reads as 0 and gets 0 stored, matching the first value
   * incAndGetNotificationVersion hands out.
   */
  private int getNotificationVersion(final VirtualFile file) {
    synchronized (LOCK) {
      Integer version = file.getUserData(VERSION_KEY);
      if (version == null) {
        version = 0;
        file.putUserData(VERSION_KEY, version);
      }
      return version;
    }
  }

  /**
   * Removes any remote-change panel from the given editor without touching the file's version.
   */
  public void hideNotification(@NotNull final VirtualFile file, @NotNull FileEditor editor) {
    updateNotificationForTheEditor(file, editor, null);
  }

  /**
   * Removing the old panel first keeps at most one such panel per editor. A null component just
   * clears the key, so the next call removes nothing.
   */
  private void updateNotificationForTheEditor(@NotNull final VirtualFile file, @NotNull FileEditor editor,
                                              @Nullable EditorNotificationPanel component) {
    synchronized (LOCK) {
      final EditorNotificationPanel old = editor.getUserData(PANEL_KEY);
      if (old != null) {
        LOG.debug("old " + old);
        myFileEditorManager.removeTopComponent(editor, old);
      }
      if (component != null) {
        LOG.debug("new " + component);
        myFileEditorManager.addTopComponent(editor, component);
        editor.putUserData(PANEL_KEY, component);
      }
      else {
        editor.putUserData(PANEL_KEY, null);
      }
    }
  }

  /**
   * Calculates the notification state for the file; the panel itself is shown in onSuccess / onCancel task delegates.
   */
  // can return null
  @Nullable
  private RemoteChangeNotificationPanelCreator getNotificationCreator(@NotNull final VirtualFile file,
                                                                      @NotNull ProgressIndicator pi,
                                                                      @NotNull final WebServerConfig serverConfig) {
    // Returns null without connecting when notifications are off, no transfer is needed, the
    // transfer config fails fast validation, the file lies under no mapping, its remote path is
    // excluded, or authentication is unavailable. Otherwise it inspects the remote file and picks
    // a panel type.
    if (!myConfig.isNotifyRemoteChanges()) {
      return null;
    }

    assert myConfig.getPromptOnRemoteOverwrite() != PublishConfig.PromptOnRemoteOverwrite.NONE;
    if (!serverConfig.needsTransfer()) {
      return null;
    }
    if (serverConfig.getFileTransferConfig().validateFast() != null) {
      return null;
    }

    // May be null when no base revision was recorded;
    // isRemoteFileChangedAndLocalFileDifferentFromRemote handles that case.
    final DeploymentRevisionTracker.Revision revision = myRevisionTracker.getBaseRevision(file.getPath(), serverConfig);
    final DeploymentPathMapping mapping = myConfig.getNearestMappingForLocal(file.getPath(), false, true, false, serverConfig).getFirst();
    // file is not under any mapping
    if (mapping == null) {
      return null;
    }

    final WebServerConfig.RemotePath remotePath = mapping.mapToDeployPath(file.getPath(), serverConfig);

    // Only remote exclusions are checked here; a local exclusion does not suppress the
    // notification.
    for (ExcludedPath excludedPath : myConfig.getExcludedPaths(serverConfig.getId())) {
      if (!excludedPath.isLocal() && excludedPath.isParentForRemotePath(remotePath, serverConfig)) {
        return null;
      }
    }
    if (!PublishUtils.ensureAuthSpecified(serverConfig, myProject, false)) {
      return null;
    }

    // The server operation runs in a callback, so its result and any IOException are carried out
    // through Refs and handled after the connection is released.
    final Ref<RemoteChangeNotificationPanelCreator> resultRef = new Ref<RemoteChangeNotificationPanelCreator>();
    final Ref<IOException> exceptionRef = new Ref<IOException>();

    RemoteConnection connection = null;
    try {
      // Every check opens its own connection, released in the finally block even when opening or
      // the operation fails.
      connection = RemoteConnectionManager.getInstance()
        .openConnection(ConnectionOwnerFactory.createConnectionOwner(myProject), WDBundle.message("browse.0", remotePath.path),
                        serverConfig, FileTransferConfig.Origin.Default, null, pi);
      final RemoteConnection finalConnection = connection;
      connection.executeServerOperation(new ThrowableRunnable<FileSystemException>() {
        public void run() throws FileSystemException {
          // Refreshing the file and its parent drops cached VFS2 state, so existence and size
          // reflect the server now.
          FileObject remoteFile = serverConfig.findFile(finalConnection.getFileSystem(), remotePath);
          if (remoteFile != null) {
            remoteFile.refresh();
            FileObject parent = remoteFile.getParent();
            if (parent != null) {
              parent.refresh();
            }
          }

          // Each cancellation check leaves resultRef empty, so a cancelled run yields null here
          // while onCancel shows the Cancel panel.
          if (pi.isCanceled()) return;

          try {
            // A missing remote file for a mapped local file is reported as a deletion.
            if (remoteFile == null || !remoteFile.exists()) {
              resultRef.set(new RemoteChangeNotificationPanelCreator.Delete(file, serverConfig, myProject));
              return;
            }
            if (pi.isCanceled()) return;

            // Base revisions above MAX_FILE_SIZE are never stored (see createRevision), so such
            // files cannot be compared and get a dedicated panel instead.
            if (remoteFile.getContent().getSize() > DeploymentRevisionTrackerBase.MAX_FILE_SIZE) {
              // we must tell that to user
              resultRef.set(new RemoteChangeNotificationPanelCreator.TooLargeFile(file, serverConfig, myProject, remoteFile, mapping));
              return;
            }
            if (pi.isCanceled()) return;

            if (isRemoteFileChangedAndLocalFileDifferentFromRemote(myProject, remoteFile, file, serverConfig, revision,
                                                                   myConfig.getPromptOnRemoteOverwrite(), pi)) {
              // file on server changed and differs from local
              LOG.debug("Changed: true; file: " + remoteFile.getName().getPath());
              resultRef.set(new RemoteChangeNotificationPanelCreator.Update(file, serverConfig, myConfig, revision, myProject));
            }
            else {
              LOG.debug("Changed: false; file: " + remoteFile.getName().getPath());
            }
          }
          catch (IOException e) {
            exceptionRef.set(e);
          }
        }
      }, pi);
    }
    catch (FileSystemException e) {
      // Failure to connect or to run the operation: the message always goes to the File Transfer
      // console, the balloon appears only on the first consecutive failure, and the tenth failure
      // adds the settings hint.
      final int reports = myFailureCount.incrementAndGet();
      showErrorMessage(WDBundle.message("operation.failed", WDBundle.message("error.message.remote.file.0.loading", remotePath),
                                        StringUtil.decapitalize(PublishUtils.getMessage(e, true))),
                       serverConfig, myProject, myConfig, reports == 1);
      complainOnFailures(reports, myProject, serverConfig, StringUtil.decapitalize(PublishUtils.getMessage(e, true)));
      // On an authentication failure, a password that was not saved is cleared.
      if (PublishUtils.isAuthFail(e)) {
        PublishUtils.clearPasswordIfNotStored(serverConfig.getFileTransferConfig());
      }
      return null;
    }
    finally {
      if (connection != null) {
        connection.release();
      }
    }

    // Content errors are reported the same way as connection errors but also logged; they do not
    // reset the counter.
    if (! exceptionRef.isNull()) {
      final IOException e = exceptionRef.get();
      LOG.warn(e);
      final int reports = myFailureCount.incrementAndGet();
      showErrorMessage(WDBundle.message("failed.to.check.remote.file.0", remotePath.path, StringUtil.decapitalize(PublishUtils.getMessage(e, true))),
                       serverConfig, myProject, myConfig, reports == 1);
      complainOnFailures(reports, myProject, serverConfig, StringUtil.decapitalize(PublishUtils.getMessage(e, true)));
      return null;
    }
    // successful check resets the failure counter
    myFailureCount.set(0);
    return resultRef.get();
  }


  private static boolean isRemoteFileChangedAndLocalFileDifferentFromRemote(
    @NotNull final Project project,
    @NotNull final FileObject remoteFile,
    @NotNull final VirtualFile local,
    WebServerConfig serverConfig,
    @Nullable final DeploymentRevisionTracker.Revision baseRevision,
    final PublishConfig.PromptOnRemoteOverwrite promptOnRemoteOverwrite,
    @Nullable ProgressIndicator pi) throws IOException {
    // Without a base revision, a warning is raised only if the files differ now. If they are
    // equal, a revision is recorded so the next check has a baseline.
    if (baseRevision == null) {
      // no previous revision found: local/remote difference cannot be recognized:
      //    if file contents (and timestamps, if option CHECK_TIMESTAMP is set) are equal, remember current revision
      return ! compareFilesAndCreateRevisionIfEqual(project, remoteFile, local, serverConfig, promptOnRemoteOverwrite, pi);
    }

    // Example: the base revision has content A, the remote still has A, and the local file has A'.
    // The remote file is unchanged, so no warning is shown.
    final boolean remoteFileUnchanged = isFileEqualToRevision(remoteFile, serverConfig, baseRevision, promptOnRemoteOverwrite, pi);
    if (remoteFileUnchanged) {
      // remote file matches the base revision, so nothing changed on the server
      return false;
    }
    // remote file changed: check whether it really differs from the local one

    return ! compareFilesAndCreateRevisionIfEqual(project, remoteFile, local, serverConfig, promptOnRemoteOverwrite, pi);
  }

  /**
   * Returns true when the local and remote files match under the configured mode, and in that case
   * stores the local content as the new base revision with the remote timestamp. A local path
   * without a file object counts as different.
   */
  private static boolean compareFilesAndCreateRevisionIfEqual(Project project,
                                                              FileObject remoteFile,
                                                              VirtualFile local,
                                                              WebServerConfig serverConfig,
                                                              PublishConfig.PromptOnRemoteOverwrite promptOnRemoteOverwrite,
                                                              @Nullable ProgressIndicator pi)
    throws IOException {
    final FileObject localFile = DeploymentPathUtils.getLocalFile(local.getPath());
    if (localFile == null) return false;

    final FileContent remoteFileContent = remoteFile.getContent();
    final FileContent localFileContent = localFile.getContent();

    if (promptOnRemoteOverwrite == PublishConfig.PromptOnRemoteOverwrite.CHECK_TIMESTAMP) {
      final boolean accurateTimestamp = serverConfig.getFileTransferConfig().getAdvancedOptions().getAccurateTimestamps()
        != AdvancedOptionsConfig.AccurateTimestamps.NEVER;
      final long currentRemoteTimestamp = FileTransferUtil.getLastModifiedTime(remoteFileContent, accurateTimestamp);
      final long currentLocalTimestamp = FileTransferUtil.getLastModifiedTime(localFileContent, accurateTimestamp);

      // The tolerance is the sum of both file systems' timestamp accuracies, and sizes must also
      // match. For example, with 2000 ms and 1000 ms accuracy, timestamps up to that combined
      // slack apart can count as equal.
      boolean equal = TransferOperation.areTimestampsEqual(currentLocalTimestamp, currentRemoteTimestamp,
                                                           localFile.getFileSystem().getLastModTimeAccuracy() +
                                                           remoteFile.getFileSystem().getLastModTimeAccuracy()) &&
                      localFileContent.getSize() == remoteFileContent.getSize();
      if (equal) {
        createRevision(project, local.getPath(), getContent(localFile, pi, true), currentRemoteTimestamp, serverConfig);
      }
      return equal;
    }
    else if (promptOnRemoteOverwrite == PublishConfig.PromptOnRemoteOverwrite.CHECK_CONTENT) {
      // Different sizes decide inequality without downloading either file.
      if (remoteFileContent.getSize() != localFileContent.getSize()) {
        return false;
      }

      final byte[] remoteContent = getContent(remoteFile, pi, false);
      final byte[] localContent = getContent(localFile, pi, true);
      final boolean equal = Arrays.equals(remoteContent, localContent);
      if (equal) {
        final boolean accurateTimestamp = serverConfig.getFileTransferConfig().getAdvancedOptions().getAccurateTimestamps()
          != AdvancedOptionsConfig.AccurateTimestamps.NEVER;
        final long currentRemoteTimestamp = FileTransferUtil.getLastModifiedTime(remoteFileContent, accurateTimestamp);
        createRevision(project, local.getPath(), localContent, currentRemoteTimestamp, serverConfig);
      }

      return equal;
    }
    // NONE is ruled out by the assertion in getNotificationCreator before any comparison runs.
    throw new IllegalStateException("PublishConfig.PromptOnRemoteOverwrite.NONE is not expected here");
  }

  /**
   * Reads the whole file under the progress indicator. An IOException is logged and rethrown as
   * CustomFileSystemException with a message naming the path and saying whether it was local or
   * remote.
   */
  public static byte[] getContent(final FileObject file, final ProgressIndicator pi, final boolean isLocal) throws CustomFileSystemException {
    try {
      return FileTransferUtil.getContent(file, pi);
    }
    catch (IOException e) {
      LOG.warn(e);
      throw new CustomFileSystemException(WDBundle.message(isLocal ? "failed.to.load.local.file.0.content" :
                                                                     "failed.to.load.remote.file.0.content", file.getName().getPath()));
    }
  }

  /**
   * Stores content and timestamp as the base revision for the path and a clone of the server
   * config. Content above MAX_FILE_SIZE is only logged and not stored, so later checks for that
   * file have no baseline.
   */
  public static void createRevision(@NotNull final Project project,
                                    final String path,
                                    final byte[] content,
                                    final long timestamp,
                                    final WebServerConfig server) throws IOException {
    LOG.debug("Creating revision for '" + path + "' from RemoteChangeNotifier");
    final DeploymentRevisionTracker tracker = ProjectDeploymentRevisionTracker.getInstance(project);
    if (content.length <= DeploymentRevisionTrackerBase.MAX_FILE_SIZE) {
      final ThrowableComputable<DeploymentRevisionTracker.Revision, IOException> revisionFactory =
        new ThrowableComputable<DeploymentRevisionTracker.Revision, IOException>() {
          public DeploymentRevisionTracker.Revision compute() throws IOException {
            return new DeploymentRevisionTracker.Revision(timestamp, content);
          }
        };
      // The factory defers building the Revision to the tracker.
      tracker.putBaseRevision(path, server.clone(), revisionFactory);
    }
    else {
      LOG.warn("File " + path + "  is larger than " + DeploymentRevisionTrackerBase.MAX_FILE_SIZE + " bytes, "
               + "its base revision will not be stored");
    }
  }

  /**
   * Missing source: changed only if a revision existed, meaning a deletion. Source present without
   * a revision: created. Otherwise the file is compared with the revision in the configured mode.
   */
  public static boolean isFileChanged(@Nullable final FileObject source,
                                      WebServerConfig serverConfig,
                                      @Nullable final DeploymentRevisionTracker.Revision baseRevision,
                                      PublishConfig.PromptOnRemoteOverwrite promptOnRemoteOverwrite,
                                      @Nullable ProgressIndicator pi)
    throws IOException {
    if (source == null || !source.exists()) return baseRevision != null;
    if (baseRevision == null) {
      // file was absent, but was created
      return true;
    }
    return !isFileEqualToRevision(source, serverConfig, baseRevision, promptOnRemoteOverwrite, pi);
  }

  /**
   * Context-based entry point that takes the server, prompt mode and indicator from the execution
   * context.
   */
  public static boolean isFileEqualToRevision(final FileObject source,
                                              final DeploymentRevisionTracker.Revision baseRevision,
                                              final ExecutionContext context) throws IOException {
    return isFileEqualToRevision(source, context.getServer(), baseRevision, context.getConfig().getPromptOnRemoteOverwrite(),
                                 context.getProgressIndicator());
  }

  /**
   * In timestamp mode, the file's current timestamp must match the revision within the source file
   * system's accuracy, and its size must equal the revision's length. In any other mode the full
   * contents are compared byte by byte.
   */
  private static boolean isFileEqualToRevision(final FileObject source,
                                               WebServerConfig serverConfig,
                                               DeploymentRevisionTracker.Revision baseRevision,
                                               PublishConfig.PromptOnRemoteOverwrite promptOnRemoteOverwrite,
                                               @Nullable ProgressIndicator pi)
    throws IOException {
    LOG.debug("source " + source.getName().getPath());
    final boolean checkTimestamps = promptOnRemoteOverwrite == PublishConfig.PromptOnRemoteOverwrite.CHECK_TIMESTAMP;
    if (checkTimestamps) {
      final boolean accurateTimestamp =
        serverConfig.getFileTransferConfig().getAdvancedOptions().getAccurateTimestamps() !=
        AdvancedOptionsConfig.AccurateTimestamps.NEVER;
      final long currentRemoteTimestamp = FileTransferUtil.getLastModifiedTime(source.getContent(), accurateTimestamp);
      LOG.debug("Timestamps\n local: " + source.getFileSystem().getLastModTimeAccuracy() + "\nremote: " + currentRemoteTimestamp + "\n revision: " + baseRevision.timestamp);
      return TransferOperation.areTimestampsEqual(baseRevision.timestamp, currentRemoteTimestamp,
                                                  source.getFileSystem().getLastModTimeAccuracy()
                                                  ) &&
             source.getContent().getSize() == baseRevision.content.length;
    }
    LOG.debug("Content\n local: " + new String(FileTransferUtil.getContent(source, pi)) + "\n revision: " + new String(baseRevision.content));
    return Arrays.equals(baseRevision.content, FileTransferUtil.getContent(source, pi));
  }

  /**
   * The error always goes to the File Transfer tool window console at the configured trace level;
   * the balloon is optional so repeated failures do not flood the user.
   */
  private static void showErrorMessage(final String message, WebServerConfig serverConfig, Project project,
                                       final PublishConfig config, boolean showBalloon) {
    if (project.isDisposed()) return;
    FileTransferToolWindow.printWithTimestamp(project, serverConfig, message, ConsoleViewContentType.ERROR_OUTPUT,
                                              config.getTraceLevel());

    if (showBalloon) {
      NotificationGroup.toolWindowGroup(REMOTE_FILES_MERGING_TOOL_WINDOW_GROUP, "File Transfer", true)
        .createNotification(message, MessageType.ERROR)
        .notify(project);
    }
  }

  private static void complainOnFailures(final int number, final Project project, final WebServerConfig serverConfig, final String failure) {
    // Uses == rather than >=, so within one streak of failures the hint appears once, exactly at
    // the tenth failure; a success resets the count and re-arms it.
    if (number == 10 && !project.isDisposed()) {
      final NotificationListener listener = new NotificationListener() {
        @Override
        public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
          // Only a click on the link opens the publish options settings; hovering does nothing.
          if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            final ShowSettingsUtil settingsUtil = ShowSettingsUtil.getInstance();
            settingsUtil.editConfigurable(project, new PublishOptionsConfigurable(project));
          }
        }
      };
      PublishUtils.notifyWithBalloon(
        WDBundle.message("constantly.fail.to.connect.to.server.0.maybe.configure.turn.off.auto.notification", serverConfig.getName()),
        failure, NotificationType.WARNING, listener, project, "File Transfer");
    }
  }
}
