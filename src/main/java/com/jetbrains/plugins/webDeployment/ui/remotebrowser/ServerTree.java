/*
 * Builds a lazy tree of a server's files over a remote connection. The root node is the configured
 * root folder, and each folder's children are read from the connection's file system when it first
 * expands or when load is called again. load replaces a node's children with the folder's current
 * entries, sorted by base name, and then tells the model its structure changed. Remote host tasks
 * publish changed roots on the SERVER_TREE topic. For this server, the tree finds the nearest
 * loaded folder for each root and reloads it on the Swing event thread.
 */
package com.jetbrains.plugins.webDeployment.ui.remotebrowser;

import com.intellij.ide.util.treeView.AbstractTreeUpdater;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.MoveCopyPasteSupport;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server browser's tree: the folders and files of one deployment server under its root folder,
 * read over the browser's connection, shown with its root selected. It reloads the folders that remote
 * host tasks report changed.
 */
public class ServerTree extends JTree {
  private static final Logger LOG = Logger.getInstance(ServerTree.class.getName());

  @NotNull private final Project myProject;
  @NotNull private final WebServerConfig myServer;
  @NotNull private final RemoteConnection myConnection;
  @NotNull private final MoveCopyPasteSupport myCopyPasteSupport = new MoveCopyPasteSupport();

  public ServerTree(@NotNull Project project, @NotNull WebServerConfig server, @NotNull RemoteConnection connection) {
    // The model starts with a null root because the root node needs this tree to be built.
    super(new DefaultTreeModel(null));
    myProject = project;
    myServer = server;
    myConnection = connection;
    ServerTreeNode root = new ServerTreeNode(this, null, new WebServerConfig.RemotePath(server.getFileTransferConfig().getRootFolder()), true);
    ((DefaultTreeModel)getModel()).setRoot(root);
    load(root);
    setSelectionRow(0);
    addTreeWillExpandListener(new TreeWillExpandListener() {
      public void treeWillExpand(TreeExpansionEvent event) {
        ServerTreeNode node = (ServerTreeNode)event.getPath().getLastPathComponent();
        // Only unloaded folders are read on expansion. Loaded ones keep their children until load
        // runs again.
        if (!node.myLoaded) load(node);
      }

      public void treeWillCollapse(TreeExpansionEvent event) {
      }
    });
    CopyPasteManager.getInstance().addContentChangedListener(new MoveCopyPasteSupport.RemoteHostCopyPasteListener(new AbstractTreeUpdater(this), this));
    ApplicationManager.getApplication().getMessageBus().connect().subscribe(WebDeploymentTopics.SERVER_TREE, (s, roots, recursive, toSelect, owner) -> {
      // Events for other servers, or for a server with no id, are ignored.
      if (s.getId() == null || !s.getId().equals(myServer.getId())) return;
      // The reload is queued on the event thread because load changes the tree model.
      SwingUtilities.invokeLater(() -> {
        for (WebServerConfig.RemotePath path : roots) {
          // A root that is not loaded itself reloads its closest loaded folder above it. A root
          // outside the tree's root is skipped.
          ServerTreeNode node = findNearestFolder(path);
          if (node != null) load(node);
        }
      });
    });
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public WebServerConfig getServer() {
    return myServer;
  }

  @NotNull
  public RemoteConnection getConnection() {
    return myConnection;
  }

  @NotNull
  public ServerTreeNode[] getSelectedNodes() {
    TreePath[] paths = getSelectionPaths();
    if (paths == null) return new ServerTreeNode[0];
    // Gives one node per selected path in selection order, or an empty array when nothing is
    // selected.
    return Arrays.stream(paths).map(TreePath::getLastPathComponent).toArray(ServerTreeNode[]::new);
  }

  /**
   * What the browser hands to actions and to its cut, copy and paste.
   */
  @Nullable
  public Object getData(@NotNull String dataId) {
    if (dataId.equals(WebDeploymentDataKeys.SERVER_TREE.getName())) return this;
    if (dataId.equals(WebDeploymentDataKeys.SERVER_NODES.getName())) return getSelectedNodes();
    if (dataId.equals(WebDeploymentDataKeys.SERVER_CONFIG.getName())) return myServer;
    // A new Deployable is made on every request.
    if (dataId.equals(WebDeploymentDataKeys.DEPLOYABLE.getName())) return Deployable.create(myServer, myProject);
    if (dataId.equals(CommonDataKeys.PROJECT.getName())) return myProject;
    if (dataId.equals(PlatformDataKeys.CUT_PROVIDER.getName())) return myCopyPasteSupport.getCutProvider();
    if (dataId.equals(PlatformDataKeys.COPY_PROVIDER.getName())) return myCopyPasteSupport.getCopyProvider();
    if (dataId.equals(PlatformDataKeys.PASTE_PROVIDER.getName())) return myCopyPasteSupport.getPasteProvider();
    return null;
  }

  /**
   * The loaded folder node nearest to the path: its own node, or the closest folder above it.
   */
  @Nullable
  public ServerTreeNode findNearestFolder(@NotNull WebServerConfig.RemotePath path) {
    ServerTreeNode node = (ServerTreeNode)getModel().getRoot();
    // Returns null when the target is not under the root folder, using the server's case
    // sensitivity.
    if (!DeploymentPathUtils.isAncestor(node.getPath().path, path.path, myServer.isCaseSensitive())) return null;
    // Goes down one level per pass through the first folder child whose path covers the target,
    // and stops when no child does. Example: with root /var and target /var/www/a, it moves to
    // /var/www if that is loaded, then to /var/www/a if that is a loaded folder.
    for (boolean found = true; found; ) {
      found = false;
      for (ServerTreeNode child : node.myChildren) {
        if (child.isFolder() && DeploymentPathUtils.isAncestor(child.getPath().path, path.path, myServer.isCaseSensitive())) {
          node = child;
          found = true;
          break;
        }
      }
    }
    return node;
  }

  /**
   * Reads the folder's children from the server again.
   */
  public void load(@NotNull ServerTreeNode node) {
    // Children are cleared first, so a failed read leaves the folder empty rather than showing old
    // entries.
    node.myChildren.clear();
    try {
      FileObject folder = myServer.findFile(myConnection.getFileSystem(), node.getPath());
      folder.refresh();
      FileObject[] children = folder.getChildren();
      // Sorts by base name in String order, so names starting with a capital come before lowercase
      // ones, for example "Zeta" before "alpha".
      Arrays.sort(children, Comparator.comparing(child -> child.getName().getBaseName()));
      for (FileObject child : children) {
        // Each child's path is derived from its file name through the server config.
        node.myChildren.add(new ServerTreeNode(this, node, myServer.getRemotePath(child.getName()), child.isFolder()));
      }
    }
    catch (FileSystemException e) {
      LOG.warn(e);
    }
    // The node is marked loaded even after a failure, so expanding it won't retry. Only another
    // call to load will.
    node.myLoaded = true;
    ((DefaultTreeModel)getModel()).nodeStructureChanged(node);
  }
}
