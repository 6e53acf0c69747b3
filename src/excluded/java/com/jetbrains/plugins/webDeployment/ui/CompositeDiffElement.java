/*
 * Builds a container node for a directory comparison whose children are the selected roots, which
 * may come from different locations, either all on the local side or all on the remote side. The
 * two static factories return a plain item element when there is a single root that is a local
 * directory with an existing remote counterpart, and a local or remote composite otherwise.
 * Construction and refresh both fill the children and the directory/file flags from the shared
 * root list. When the settings hide excluded files, the children are filtered by exclusion. Copy
 * and delete are rejected.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.ide.diff.BackgroundOperatingDiffElement;
import com.intellij.ide.diff.DiffElement;
import com.intellij.ide.diff.DirDiffSettings;
import com.intellij.ide.diff.VirtualFileDiffElement;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ThrowableRunnable;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.actions.SyncLocalVsRemoteAction;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container diff element for the case when selected files from different locations are compared
 */
public class CompositeDiffElement extends DiffElement implements BackgroundOperatingDiffElement {
  private static final Logger LOG = Logger.getInstance(CompositeDiffElement.class.getName());

  private final PublishConfig myConfig;
  private final WebServerConfig myServer;
  private final DirDiffSettings myDiffSettings;

  /**
   * The list passed in is kept as is, not copied. localRefreshFiles clears and refills this same
   * list object, so the caller's list changes too.
   */
  private final List<DiffRoot> myDirectories;
  /**
   * Decides whether children are local or remote item elements and which refresh path runs.
   */
  private final boolean myLocal;

  /**
   * Holds every built child, unfiltered. It is rebuilt from scratch on every refresh, and
   * getChildren filters it on demand.
   */
  private DiffElement[] myChildren;
  @NotNull protected final Project myProject;
  /**
   * Null for the local composite; the local subclass passes null.
   */
  protected final RemoteConnection myConnection;


  /**
   * Set by initializeContainedTypes and combined into the "state" number used by getPath and
   * getPresentablePath.
   */
  private boolean myContainsDirs;
  private boolean myContainsFiles;

  /**
   * Creates appropriate local {@link DiffElement}s. This method checks if there is only one directory to compare
   * and some optimization could be done
   * @param files        selected files for comparing <b>locally</b>
   * @param config       publish configuration
   * @param server       server configuration
   * @param diffSettings local diff element settings
   * @param project      IDEA project
   */
  public static DiffElement createRootLocalDiffElement(@NotNull List<DiffRoot> files,
                                                      @NotNull PublishConfig config,
                                                      @NotNull WebServerConfig server,
                                                      @NotNull DirDiffSettings diffSettings,
                                                      @NotNull Project project) throws FileSystemException {
    // Single-root shortcut: the item element itself becomes the root instead of a container with
    // one child. It applies only when the local file is non-null, is a directory, and its remote
    // counterpart exists.
    if (files.size() == 1) {
      DiffRoot pair = files.get(0);
      if (pair.getLocal() != null && pair.getLocal().isDirectory() && pair.getRemote().exists()){
        VirtualFile localItem = pair.getLocal();
        final boolean excluded = SyncUtils.isExcludedLocalOrCorresponding(localItem.getPath(),
                                                                              pair.getMapping(),
                                                                              server, config, diffSettings);

        return new LocalItemDiffElement(localItem, pair.getMapping(), config, server, excluded, diffSettings,
                                        false, project, true);
      }
    }

    // The constructor declares FileSystemException; here it is logged as an error and the caller
    // receives null.
    try {
      return new LocalCompositeDiffElement(files, config, server, diffSettings, project);
    } catch (FileSystemException e) {
      LOG.error("No exceptions should occur here", e);
      return null;
    }
  }

  /**
   * Creates appropriate remote {@link DiffElement}s. This method checks if there is only one directory to compare
   * @param files        selected files for comparing
   * @param server       server configuration
   * @param diffSettings local diff element settings
   * @param project      IDEA project
   */
  public static DiffElement createRootRemoteDiffElement(@NotNull List<DiffRoot> files,
                                                       @NotNull WebServerConfig server,
                                                       @NotNull DirDiffSettings diffSettings,
                                                       @NotNull Project project,
                                                       @NotNull RemoteConnection connection) throws FileSystemException {
    // The config comes from the project here, whereas the local factory receives it as a
    // parameter.
    final PublishConfig config = PublishConfig.getInstance(project);

    if (files.size() == 1) {
      DiffRoot pair = files.get(0);
      // Same condition as the local factory, so even the remote view needs a local directory to
      // take the shortcut.
      if (pair.getLocal() != null && pair.getLocal().isDirectory() && pair.getRemote().exists()) {
        FileObject remoteItem = files.get(0).getRemote();
        final boolean excluded = SyncUtils.isExcludedRemoteOrCorresponding(remoteItem, pair.getMapping(), server, config, diffSettings);
        return new RemoteItemDiffElement(connection, server, remoteItem, project, config, excluded, pair.getMapping(), diffSettings, false,
                                         true);
      }
    }

    // Unlike the local factory, a FileSystemException from construction propagates to the caller.
    return new RemoteCompositeDiffElement(files, server, diffSettings, project, connection);
  }

  /**
   * Private, so only the two nested subclasses can call it. All fields are assigned before
   * initializeChildren runs, because it reads the server, config, settings, project and
   * connection.
   */
  private CompositeDiffElement(@NotNull List<DiffRoot> directories,
                               boolean local,
                               @NotNull PublishConfig config,
                               @NotNull WebServerConfig server,
                               @NotNull DirDiffSettings diffSettings,
                               @NotNull Project project,
                               @Nullable RemoteConnection connection) throws FileSystemException {
    myConfig = config;
    myServer = server;
    myDiffSettings = diffSettings;
    myProject = project;
    myConnection = connection;

    myDirectories = directories;
    myLocal = local;
    initializeChildren();
    initializeContainedTypes();
  }

  private void initializeChildren() throws FileSystemException {
    if (myLocal) {
      List<LocalItemDiffElement> children = new ArrayList<LocalItemDiffElement>(myDirectories.size());

      // Roots whose local file is null or missing are skipped. The child count can therefore be
      // smaller than the root count, or zero.
      for (DiffRoot entry : myDirectories) {
        VirtualFile local = entry.getLocal();
        if (local != null && local.exists()) {
          final boolean excluded =
            SyncUtils.isExcludedLocalOrCorresponding(local.getPath(), entry.getMapping(), myServer, myConfig, myDiffSettings);
          children.add(new LocalItemDiffElement(local, entry.getMapping(), myConfig, myServer, excluded, myDiffSettings, true, myProject,
                                                false));
        }
      }
      myChildren = children.toArray(new DiffElement[children.size()]);
    } else {
      List<DiffElement> children = new ArrayList<DiffElement>(myDirectories.size());
      for (DiffRoot entry : myDirectories) {
        FileObject remote = entry.getRemote();
        // Remote roots that do not exist are skipped, and a FileSystemException from exists()
        // propagates.
        if (remote.exists()) {
          final boolean excluded = SyncUtils.isExcludedRemoteOrCorresponding(remote, entry.getMapping(), myServer, myConfig, myDiffSettings);
          children.add(new RemoteItemDiffElement(myConnection, myServer, remote, myProject, myConfig, excluded, entry.getMapping(),
                                                 myDiffSettings, true, false));
        }
      }
      myChildren = children.toArray(new DiffElement[children.size()]);
    }
  }

  /**
   * Flags are reset and then OR-ed across roots. A root with a local file is classified by
   * isDirectory. A root without one is classified by its remote FileType, and remote types other
   * than FOLDER or FILE set neither flag.
   */
  private void initializeContainedTypes() throws FileSystemException {
    myContainsDirs = false;
    myContainsFiles = false;

    for (DiffRoot pair : myDirectories) {
      if (pair.getLocal() != null) {
        myContainsDirs |= pair.getLocal().isDirectory();
        myContainsFiles |= !pair.getLocal().isDirectory();
      } else {
        FileType fileType = pair.getRemote().getType();
        myContainsDirs |= (fileType == FileType.FOLDER);
        myContainsFiles |= (fileType == FileType.FILE);
      }


      // Stops early once both flags are true, since further roots cannot change them.
      if (myContainsDirs && myContainsFiles) {
        return;
      }
    }
  }

  public String getPath() {
    // With one root the real path is shown. For a local composite whose local file is null, the
    // remote file is mapped to its local path instead.
    if (myDirectories.size() == 1) {
      DiffRoot pair = myDirectories.get(0);

      if (myLocal) {
        if (pair.getLocal() != null) {
          return pair.getLocal().getPresentableUrl();
        } else {
          return pair.getMapping().mapToLocalPath(pair.getRemote(), myServer);
        }
      } else {
        return myServer.getPresentablePath(pair.getRemote());
      }
    }

    // Encodes the flags: 1 means only directories, 2 only files, 3 both, and 0 neither (for
    // example an empty root list). With a directory and a file, 1 + 2 = 3.
    int state = 0;

    state += myContainsDirs ? 1 : 0;
    state += myContainsFiles ? 2 : 0;

    return WDBundle.message("composite.diff.element.name", state, myLocal ? 1 : 0);
  }

  @NotNull
  public String getName() {
    // A container spanning several locations has no single name, size or timestamp, hence the
    // empty string and -1 values.
    return "";
  }

  public long getSize() {
    return -1;
  }

  public long getTimeStamp() {
    return -1;
  }

  public boolean isContainer() {
    return true;
  }

  public DiffElement[] getChildren() {
    // When excluded files are shown, the stored array is returned directly. Otherwise a new
    // filtered array is built.
    if (!SyncLocalVsRemoteAction.isExcludedFileHidden(myDiffSettings)) {
      return myChildren;
    }

    ArrayList<DiffElement> elements = new ArrayList<DiffElement>();

    for (DiffElement element : myChildren) {
      // && binds tighter than ||, so a child is kept when it is a non-excluded local item or a
      // non-excluded remote item. Elements of any other type are dropped.
      if (element instanceof LocalItemDiffElement && !((LocalItemDiffElement)element).isExcluded() ||
          element instanceof RemoteItemDiffElement && !((RemoteItemDiffElement)element).isExcluded()) {
        elements.add(element);
      }
    }

    return elements.toArray(new DiffElement[elements.size()]);
  }

  public byte[] getContent() {
    return null;
  }

  @Nullable
  public Object getValue() {
    return null;
  }

  /**
   * After refreshing the underlying files, the children are recreated as new objects and the flags
   * are recomputed. This happens even when the remote refresh does nothing.
   */
  public void refresh(boolean userInitiated) throws IOException {
    if (myLocal) {
      localRefreshFiles(userInitiated);
    } else {
      remoteRefreshFiles(userInitiated);
    }

    initializeChildren();
    initializeContainedTypes();
  }

  private void remoteRefreshFiles(boolean userInitiated) throws IOException {
    // Remote objects are refreshed only on user request, which avoids a server round trip on
    // automatic refreshes.
    if (!userInitiated) return;

    for (DiffRoot pair : myDirectories) {
      final FileObject file = pair.getRemote();
      try {
        // Each refresh runs through the connection. The first failure is logged, wrapped in an
        // IOException with a readable message, and thrown, so the remaining roots are not
        // refreshed.
        myConnection.executeServerOperation(new ThrowableRunnable<FileSystemException>() {
          public void run() throws FileSystemException {
            file.refresh();
          }
        }, null);
      } catch (FileSystemException e) {
        LOG.warn(e);
        throw new IOException(PublishUtils.getMessage(e, true), e);
      }
    }
  }

  private void localRefreshFiles(boolean userInitiated) {
    // The local file is found again by mapping the remote path, not by reusing the old
    // VirtualFile. A root that had no local file can gain one, and a vanished one becomes null.
    List<DiffRoot> freshDirectories = new ArrayList<DiffRoot>(myDirectories.size());
    for (DiffRoot diffRoot : myDirectories) {
      String localPath = diffRoot.getMapping().mapToLocalPath(diffRoot.getRemote(), myServer);
      VirtualFile vFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(localPath);
      if (vFile != null) {
        VirtualFileDiffElement.refreshFile(userInitiated, vFile);
      }
      freshDirectories.add(DiffRoot.create(vFile, diffRoot.getRemote(),
                          diffRoot.getMapping()));
    }
    // The list is replaced in place rather than reassigned because myDirectories is final.
    myDirectories.clear();
    myDirectories.addAll(freshDirectories);
  }

  public String getPresentablePath() {
    // For a single local root this matches getPath. For a single remote root the server name is
    // added.
    if(myDirectories.size() == 1){
      if (myLocal) {
        return getPath();
      } else {
        return WDBundle.message("remote.diff.title.0.on.server.1",
                                myServer.getPresentablePath(myDirectories.get(0).getRemote()), myServer.getName());
      }
    }

    int state = 0;

    state += myContainsDirs ? 1 : 0;
    state += myContainsFiles ? 2 : 0;

    // Argument order differs from getPath: the local flag comes first, then the state, then the
    // server name (empty for local).
    return WDBundle.message("composite.diff.element.presentable.path",
                            myLocal ? 1 : 0,
                            state,
                            myLocal ? "" : myServer.getName());
  }

  public boolean isOperationsEnabled() {
    return true;
  }

  public void copyTo(DiffElement container,
                     Ref<String> errorMessage,
                     Ref<DiffElement> diffElement,
                     Runnable onFinish,
                     DiffElement parent,
                     String fileName) {
    // Only the children represent real files, so copying the container itself is treated as a
    // programming error.
    throw new IllegalStateException("It's container diff element, and it shouldn't be copied itself.");
  }

  public void delete(Ref<String> errorMessage, Runnable onFinish) {
    throw new IllegalStateException("It's container diff element, and it shouldn't be deleted itself.");
  }

  /**
   * Local variant: it is built with the local flag set and no connection.
   */
  public static class LocalCompositeDiffElement extends CompositeDiffElement {
    private LocalCompositeDiffElement(@NotNull List<DiffRoot> directories,
                                      @NotNull PublishConfig config,
                                      @NotNull WebServerConfig server,
                                      @NotNull DirDiffSettings diffSettings,
                                      @NotNull Project project) throws FileSystemException {
      super(directories, true, config, server, diffSettings, project, null);
    }
  }

  public static class RemoteCompositeDiffElement extends CompositeDiffElement implements RemoteDiffElement {
    private RemoteCompositeDiffElement(@NotNull List<DiffRoot> directories,
                                       @NotNull WebServerConfig server,
                                       @NotNull DirDiffSettings diffSettings,
                                       @NotNull Project project,
                                       @NotNull RemoteConnection connection) throws FileSystemException {
      // The remote variant looks up the publish config from the project itself.
      super(directories, false, PublishConfig.getInstance(project), server, diffSettings, project, connection);
    }

    @NotNull
    public RemoteConnection getConnection() {
      // The remote factory requires a non-null connection, which is passed through to here.
      return myConnection;
    }

    @NotNull
    public Project getProject() {
      return myProject;
    }
  }

}
