/*
 * Uploads a selection to a deployment server. The selection can be VCS changes, local files or
 * items picked in the remote browser. update shows or enables the action only when getExtraServers
 * finds a usable server for that selection. actionPerformed works the server list out again from
 * the same data, then either uploads straight away or asks the user to pick a server. execute
 * saves the open documents, builds a TransferTask whose operation list comes from whichever input
 * was present, and runs it through ProgressManager. Subclasses turn on server-picking mode by
 * overriding isChooseServer.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.jetbrains.plugins.webDeployment.AutoUploadComponent;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.DistinctRootsCollections;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.UploadCheckinHandlerFactory;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * By default only the project's default server is considered, and a single match uploads with no
 * prompt; with isChooseServer true, every configured server is checked and the user always picks
 * one.
 */
public class UploadFilesAction extends DumbAwareAction {
  private static final Logger LOG = Logger.getInstance(UploadFilesAction.class.getName());

  /**
   * The title changes only outside choose mode. In the remote browser it reads "upload here", and
   * elsewhere it names the first matching server. With no match, popup places hide the action and
   * other places disable it.
   */
  public void update(AnActionEvent e) {
    final boolean invokedAtRemoteBrowser = WebDeploymentDataKeys.SERVER_TREE.getData(e.getDataContext()) != null;
    final Collection<Deployable> servers = getExtraServers(e, invokedAtRemoteBrowser, isChooseServer());
    if (!isChooseServer()) {
      if (invokedAtRemoteBrowser) {
        e.getPresentation().setText(WDBundle.message("action.title.upload.here"));
      } else if (!servers.isEmpty()) {
        e.getPresentation().setText(WDBundle.message("action.title.upload.to", servers.iterator().next().getName()));
      }
    }
    if (ActionPlaces.isPopupPlace(e.getPlace())) {
      e.getPresentation().setVisible(!servers.isEmpty());
    } else {
      e.getPresentation().setEnabled(!servers.isEmpty());
    }
  }

  @NotNull
  static Collection<Deployable> getExtraServers(AnActionEvent e, boolean invokedAtRemoteBrowser, final boolean chooseServer) {
    Collection<Deployable> servers;
    if (chooseServer && invokedAtRemoteBrowser) {
      servers = Collections.emptyList();
    }
    else {
      servers = getEnabledServers(e, chooseServer);
      if (chooseServer && servers.size() == 1 && ActionPlaces.isPopupPlace(e.getPlace())) {
        final Project project = e.getProject();
        if (project == null || servers.iterator().next().getId().equals(PublishConfig.getInstance(project).getDefaultServerIdAndName().first)) {
          servers = Collections.emptyList();
        }
      }
    }
    return servers;
  }

  /**
   * Subclasses return true to offer every configured server and always show a chooser.
   */
  protected boolean isChooseServer() {
    return false;
  }

  @NotNull
  static Collection<Deployable> getEnabledServers(final AnActionEvent e, final boolean chooseServer) {
    if ("RemoteHostDialogPopup".equals(e.getPlace())) return Collections.emptyList();
    final Project project = e.getProject();
    if (project == null || project.isDisposed() || project.isDefault()) return Collections.emptyList();
    final PublishConfig publishConfig = PublishConfig.getInstance(project);

    {
      final Change[] changes = VcsDataKeys.CHANGES.getData(e.getDataContext());
      if (changes != null) {
        return findSuitableServers(project, publishConfig, changes, chooseServer);
      }
    }

    {
      final VirtualFile[] files = PublishActionUtil.getVirtualFiles(e);
      if (files != null) {
        // Nested selections collapse to their topmost roots, so a folder and a file inside it are
        // matched once.
        Collection<VirtualFile> roots = new VfsUtilCore.DistinctVFilesRootsCollection(files);
        return findSuitableServers(project, publishConfig, roots, chooseServer);
      }
    }

    {
      final FileObject[] nodes = WebDeploymentDataKeys.REMOTE_ITEMS.getData(e.getDataContext());
      if (nodes != null) {
        // The remote browser is expected to supply the server together with its items.
        final Deployable server = WebDeploymentDataKeys.DEPLOYABLE.getData(e.getDataContext());
        LOG.assertTrue(server != null);

        // A non-null validation result marks the server's settings as unusable, so nothing is
        // offered.
        if (server.validateFastInternal() != null) {
          return Collections.emptyList();
        }

        // The server is returned as soon as any node lies under a mapping or contains one. Nodes
        // with neither are skipped, and if none match, the method falls through to the empty list.
        for (FileObject node : nodes) {
          if (publishConfig.getNearestMappingDeploy2Local(node, false, server).getFirst() == null &&
              publishConfig.getChildMappingsDeploy2Local(node, server).getFirst().isEmpty()) {
            continue;
          }
          return Collections.singletonList(server);
        }
      }
    }

    return Collections.emptyList();
  }

  @NotNull
  private static Collection<Deployable> findServers(@NotNull Project project, @NotNull PublishConfig publishConfig,
                                                    @NotNull Condition<WebServerConfig> include, boolean chooseServer) {
    // Choose mode takes every server from the manager. Otherwise the only candidate is the default
    // server, which may be null; that case is skipped below.
    final Collection<WebServerConfig> servers = chooseServer
                                          ? WebServersConfigManager.getInstance(project).getServers(true)
                                          : Collections.singletonList(publishConfig.findDefaultServer());

    Collection<Deployable> result = new ArrayList<Deployable>();
    for (WebServerConfig config : servers) {
      if (config == null) continue;
      // A non-null result from validateFast means the transfer settings are incomplete, so that
      // server is left out before the costlier mapping check.
      if (config.getFileTransferConfig().validateFast() != null) continue;
      if (!include.value(config)) continue;
      result.add(Deployable.create(config));
    }
    return result;
  }

  @NotNull
  private static Collection<Deployable> findSuitableServers(@NotNull Project project, @NotNull PublishConfig publishConfig,
                                                            @NotNull final Collection<VirtualFile> roots, boolean chooseServer) {
    return findServers(project, publishConfig, new Condition<WebServerConfig>() {
      @Override
      public boolean value(WebServerConfig webServerConfig) {
        return checkServer(publishConfig, webServerConfig, roots);
      }
    }, chooseServer);
  }

  @NotNull
  private static Collection<Deployable> findSuitableServers(@NotNull Project project, @NotNull PublishConfig publishConfig,
                                                            @NotNull final Change[] changes, boolean chooseServer) {
    return findServers(project, publishConfig, new Condition<WebServerConfig>() {
      @Override
      public boolean value(WebServerConfig webServerConfig) {
        return checkServer(publishConfig, webServerConfig, changes);
      }
    }, chooseServer);
  }

  /**
   * A server qualifies if it needs a transfer, is valid, and maps at least one changed path. The
   * before-revision path is preferred, so deleted and moved files are matched at their old
   * location; only added files fall back to the after-revision path.
   */
  private static boolean checkServer(PublishConfig publishConfig, WebServerConfig config, final Change[] changes) {
    if (!config.needsTransfer() || config.getFileTransferConfig().validateFast() != null) return false;
    for (Change change : changes) {
      final FilePath file;
      if (change.getBeforeRevision() != null) {
        file = change.getBeforeRevision().getFile();
      } else {
        file = change.getAfterRevision().getFile();
      }
      if (publishConfig.getNearestMappingForLocal(file.getPath(), false, true, false, config).getFirst() != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true on the first root that checkMapping accepts for this server, and false for an
   * empty collection.
   */
  private static boolean checkServer(PublishConfig publishConfig, WebServerConfig config, final Collection<VirtualFile> roots) {
    for (VirtualFile root : roots) {
      if (PublishActionUtil.checkMapping(publishConfig, config, root.getPath(), true)) return true;
    }
    return false;
  }

  /**
   * The servers are worked out again here rather than reused from update. The files branch matches
   * against the raw array, while execute receives the deduplicated roots. With neither changes nor
   * files, the remote browser's own server is used without a mapping check.
   */
  public void actionPerformed(AnActionEvent e) {
    final Project project = e.getProject();
    LOG.assertTrue(project != null);
    final PublishConfig publishConfig = PublishConfig.getInstance(project);
    final Change[] changes = VcsDataKeys.CHANGES.getData(e.getDataContext());
    final ChangeList[] changeLists = VcsDataKeys.CHANGE_LISTS.getData(e.getDataContext());
    final VirtualFile[] files = PublishActionUtil.getVirtualFiles(e);
    final FileObject[] remoteFiles = WebDeploymentDataKeys.REMOTE_ITEMS.getData(e.getDataContext());
    final Collection<VirtualFile> roots = files != null ? new VfsUtilCore.DistinctVFilesRootsCollection(files): null;

    final RemoteConnection connection = WebDeploymentDataKeys.REMOTE_CONNECTION.getData(e.getDataContext());
    
    final Collection<Deployable> servers;

    if (changes != null) {
      servers = findSuitableServers(project, publishConfig, changes, isChooseServer());
    }
    else if (files != null) {
      servers = findSuitableServers(project, publishConfig, Arrays.asList(files), isChooseServer());
    }
    else {
      servers = Collections.singletonList(WebDeploymentDataKeys.DEPLOYABLE.getData(e.getDataContext()));
    }

    // update is expected to have disabled or hidden the action when no server matched.
    LOG.assertTrue(!servers.isEmpty());

    // Without a chooser, one server uploads directly. In any other case the upload runs only after
    // the user picks a server, inside the callback.
    if (servers.size() == 1 && !isChooseServer()) {
      execute(project, publishConfig, servers.iterator().next(), changes, changeLists, remoteFiles, connection, roots);
    } else {
      PublishActionUtil.chooseServer(publishConfig, servers, e, WDBundle.message("choose.server.to.upload.to")).doWhenDone(new Consumer<Deployable>() {
        public void consume(final Deployable server) {
          execute(project, publishConfig, server, changes, changeLists, remoteFiles, connection, roots);
        }
      });
    }
  }

  private static void execute(@NotNull final Project project, final PublishConfig publishConfig,
                              @NotNull final Deployable server,
                              final Change[] changes,
                              final ChangeList[] changeLists,
                              final FileObject[] remoteFiles,
                              @Nullable final RemoteConnection connection,
                              final Collection<VirtualFile> roots) {
    final String title;
    if (changes != null) {
      // The changelist's name is used only when exactly one list is selected and every one of its
      // changes is included. For example, 3 selected changes from a 5-change list instead give the
      // count message with 3 and plural form 2.
      if (changeLists != null && changeLists.length == 1 && changeLists[0].getChanges().size() == changes.length) {
        title = WDBundle.message("upload.changelist.to", changeLists[0].getName(), StringUtil.notNullize(server.getName()));
      }
      else {
        title = WDBundle.message("upload.changes.to", changes.length, changes.length == 1 ? 1 : 2,
                                 StringUtil.notNullize(server.getName()));
      }
      // Unsaved edits to the affected files are written to disk before the transfer scans them.
      AutoUploadComponent.saveDocumentsSilently(project, changes);
    }
    else if (roots != null) {
      title = WDBundle.message("upload.to", StringUtil.notNullize(server.getName()));
      AutoUploadComponent.saveDocumentsSilently(project, roots);
    }
    else {
      title = WDBundle.message("upload.to", StringUtil.notNullize(server.getName()));
      // Remote items have no local files of their own, so the local roots are found through the
      // path mappings before saving.
      AutoUploadComponent.saveDocumentsSilently(project, getLocalRoots(publishConfig, remoteFiles, server));
    }
    // The task receives the title, the server and the revision tracker. Its operation list is
    // built later in buildOperationsList, following the same changes, roots, remote-items order
    // used for the title.
    final TransferTask transferTask = new TransferTask.ListBased(project, ConnectionOwnerFactory.createConnectionOwner(project), true, publishConfig,
                                                                 server, title, true, true, true, ProjectDeploymentRevisionTracker.getInstance(project)) {
      protected ResultWithErrors buildOperationsList(final ExecutionContext context) throws FileSystemException {
        if (changes != null) {
          // Changes go through the same scan that is used at check-in.
          return UploadCheckinHandlerFactory.doScanFiles(context, Arrays.asList(changes));
        }
        else if (roots != null) {
          return PublishActionUtil.scanFiles(context, roots);
        }
        else {
          LOG.assertTrue(remoteFiles != null);
          // Nested remote items are reduced to distinct roots so no remote subtree is processed
          // twice.
          DistinctRootsCollections.FileObjects uploadRoots = new DistinctRootsCollections.FileObjects(remoteFiles);
          final List<TransferOperation> result = new ArrayList<TransferOperation>();
          DeploymentPathUtils.ErrorsAndExclusions errors = new DeploymentPathUtils.ErrorsAndExclusions();
          for (FileObject uploadRoot : uploadRoots) {
            // Each remote root is refreshed before processIncoming reads it. Errors from every
            // root are gathered into one result instead of stopping at the first.
            DeploymentPathUtils.refreshRemoteFile(uploadRoot, context);
            errors.addAll(DeploymentPathUtils.processIncoming(uploadRoot, context, result));
          }
          return new ResultWithErrors(result, errors);
        }
      }

      @Override
      protected RemoteConnection getExistingConnection() {
        return connection;
      }

    };
    // The title is written to the transfer tool window with a timestamp before the task starts.
    FileTransferToolWindow.printWithTimestamp(project, server, title, ConsoleViewContentType.SYSTEM_OUTPUT, publishConfig.getTraceLevel());
    ProgressManager.getInstance().run(transferTask);
  }

  /**
   * For each distinct remote root, the nearest enclosing mapping gives one local root. When there
   * is none, every mapping below the remote root adds its local path. For example, selecting
   * /var/www with only /var/www/app mapped to /home/p/app yields /home/p/app. Duplicates are not
   * removed when several remote roots share one mapping.
   */
  public static Collection<VirtualFile> getLocalRoots(final PublishConfig publishConfig, final FileObject[] remoteFiles,
                                                 final Deployable server) {
    final Collection<VirtualFile> result = new ArrayList<VirtualFile>();
    DistinctRootsCollections.FileObjects remoteRoots = new DistinctRootsCollections.FileObjects(remoteFiles);
    for (FileObject remoteRoot : remoteRoots) {
      final DeploymentPathMapping parentMapping = publishConfig.getNearestMappingDeploy2Local(remoteRoot.getName(), false, server).getFirst();
      if (parentMapping != null) {
        processMapping(result, parentMapping);
        continue;
      }

      final Collection<DeploymentPathMapping> childMappings = publishConfig.getChildMappingsDeploy2Local(remoteRoot.getName(), server).getFirst();
      for (DeploymentPathMapping childMapping : childMappings) {
        processMapping(result, childMapping);
      }
    }
    return result;
  }

  private static void processMapping(final Collection<VirtualFile> result, final DeploymentPathMapping mapping) {
    // Mappings whose local path is missing or no longer valid in the local file system add
    // nothing.
    final VirtualFile localRoot = LocalFileSystem.getInstance().findFileByPath(mapping.getLocalPath());
    if (localRoot != null && localRoot.isValid()) {
      result.add(localRoot);
    }
  }
}
