/*
 * Carries a server-tree selection through the IDE clipboard as a PsiElementWithData that holds the
 * tree and the selected paths. The static checks decide whether cut, copy and paste are enabled. A
 * paste first resolves its sources into Commons VFS FileObjects, then asks for the target folder
 * in the move dialog, and then runs a background task on the tree's existing connection. There are
 * two kinds of paste: server to server, which moves or copies, and project to server, which
 * uploads. Whether a server paste copies or moves is read from the clipboard's copied flag at
 * paste time, not when the items were cut or copied.
 */
package com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd;

import com.intellij.ide.PsiCopyPasteManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ExecutionContextBase;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.RemoteHostTask;
import com.jetbrains.plugins.webDeployment.ServerBrowserTask;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;

import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cut, copy and paste of server items in the server browser: the clipboard element that carries the
 * cut or copied server paths, and the move, copy or upload into a server folder after the move dialog.
 */
public final class RemoteMoveProvider {
  /**
   * Every FileSystemException in this class is logged here as a warning, and the paste is dropped
   * or the task reports failure.
   */
  private static final Logger LOG = Logger.getInstance(RemoteMoveProvider.class.getName());

  /**
   * Has only static methods and is never instantiated.
   */
  private RemoteMoveProvider() {
  }

  /**
   * A clipboard element for the server items selected in a server tree.
   */
  static final class PsiElementWithData implements PsiElement {
    @NotNull private final ServerTree myTree;
    /**
     * Filled once, in the constructor, so selection changes made in the tree after the cut or copy
     * do not change what gets pasted.
     */
    @NotNull private final Collection<WebServerConfig.RemotePath> myPaths = new ArrayList<>();

    PsiElementWithData(@NotNull ServerTree tree) {
      myTree = tree;
      for (ServerTreeNode node : tree.getSelectedNodes()) myPaths.add(node.getPath());
    }

    /**
     * Has no parent element, and getProject comes from the tree that made the selection.
     */
    public PsiElement getParent() {
      return null;
    }

    public Project getProject() {
      return myTree.getProject();
    }
  }

  @NotNull
  public static PsiElement createPsiElementWithData(@NotNull ServerTree tree) {
    return new PsiElementWithData(tree);
  }

  /**
   * True when server items are selected; the server's root folder can be copied but not cut.
   */
  public static boolean checkNotEmpty(@Nullable ServerTreeNode[] nodes, boolean copy) {
    // A null or empty selection gives false, whatever the copy flag is.
    if (nodes == null || nodes.length == 0) return false;
    // A copy may include the root. A cut needs every node to have a parent: with the root
    // selected, copy gives true and cut gives false.
    return copy || Arrays.stream(nodes).allMatch(node -> node.getParent() != null);
  }

  /**
   * The server items on the clipboard, cut or copied, or null.
   */
  @Nullable
  public static PsiElement getCutPsiElementWithData() {
    // getElements needs a one-slot array for the copied flag, but the flag is ignored here. Only a
    // clipboard holding exactly one element of this class counts, so several elements or ones from
    // the project view give null.
    PsiElement[] elements = PsiCopyPasteManager.getInstance().getElements(new boolean[1]);
    return elements != null && elements.length == 1 && elements[0] instanceof PsiElementWithData ? elements[0] : null;
  }

  /**
   * True when the clipboard holds items of the context's server and, if asked, server items are selected to paste into.
   */
  public static boolean isFromRemotePasteEnabled(@NotNull DataContext dataContext, boolean checkTarget) {
    PsiElement element = getCutPsiElementWithData();
    WebServerConfig server = WebDeploymentDataKeys.SERVER_CONFIG.getData(dataContext);
    // The server is compared by reference, so the clipboard's tree must use the very same config
    // object as the context.
    if (element == null || server == null || ((PsiElementWithData)element).myTree.getServer() != server) return false;
    ServerTreeNode[] nodes = WebDeploymentDataKeys.SERVER_NODES.getData(dataContext);
    // When checkTarget is false, only the clipboard and the server decide the result, and the
    // selection is not looked at.
    return !checkTarget || nodes != null && nodes.length > 0;
  }

  @Nullable
  public static Collection<WebServerConfig.RemotePath> getPaths(@NotNull PsiElement element) {
    // Hands back the element's own path collection and not a copy; any element of another class
    // gives null.
    return element instanceof PsiElementWithData ? ((PsiElementWithData)element).myPaths : null;
  }

  /**
   * The loaded nodes of the tree that stand for the paths.
   */
  @NotNull
  public static Collection<ServerTreeNode> getServerNodes(@NotNull Collection<WebServerConfig.RemotePath> paths, @NotNull JTree tree) {
    Collection<ServerTreeNode> result = new ArrayList<>();
    // Walks depth-first from the model root through the children that are already in each node's
    // list, so paths under folders not yet loaded are not found.
    collect((TreeNode)tree.getModel().getRoot(), paths, result);
    return result;
  }

  private static void collect(TreeNode node, Collection<WebServerConfig.RemotePath> paths, Collection<ServerTreeNode> result) {
    // Matching uses contains on the path collection, so if two nodes hold the same path, both are
    // added.
    if (node instanceof ServerTreeNode && paths.contains(((ServerTreeNode)node).getPath())) result.add((ServerTreeNode)node);
    for (int i = 0; i < node.getChildCount(); i++) collect(node.getChildAt(i), paths, result);
  }

  /**
   * One item: its path (on the server, or the local path); several: how many.
   */
  @NotNull
  public static String getFilesDescription(@NotNull Collection<FileObject> sources, @NotNull WebServerConfig server, boolean quote,
                                           boolean remoteSource) {
    // Any count other than one, zero included, gives the item-count message instead of a path.
    if (sources.size() != 1) return RemoteHostTask.getItemsMessage(sources.size());
    FileObject source = sources.iterator().next();
    // A server source is shown in the server's presentable form, and a local source as its local
    // file path.
    String path = remoteSource ? server.getPresentablePath(source) : DeploymentPathUtils.getLocalPath(source.getName());
    return quote ? "'" + path + "'" : path;
  }

  /**
   * Asks in the move dialog about pasting the sources into the node's folder (the folder that holds a
   * file node); the folder, or null when the dialog was cancelled.
   */
  @Nullable
  private static FileObject askTarget(@NotNull ServerTree tree, @NotNull ServerTreeNode node, @NotNull List<FileObject> sources,
                                     boolean hasFolder, boolean remoteSource) {
    // A folder node is its own target, and a file node is pasted into its parent. A root node is
    // used as it is, because it has no parent to fall back to.
    ServerTreeNode folder = node.isFolder() || node.getParent() == null ? node : node.getParent();
    try {
      // The target is looked up on the tree's own connection. If the lookup fails, it is logged
      // and gives null, the same as a cancelled dialog.
      FileObject target = tree.getServer().findFile(tree.getConnection().getFileSystem(), folder.getPath());
      // showAndGet is true only when the dialog is confirmed with OK.
      return new MoveMessageDialog(tree, sources, target, tree.getServer(), hasFolder, remoteSource).showAndGet() ? target : null;
    }
    catch (FileSystemException e) {
      LOG.warn(e);
      return null;
    }
  }

  /**
   * After the move dialog, moves (cut) or copies the clipboard's server items into the node's folder on the server.
   */
  public static void performRemoteToRemotePaste(@NotNull PsiElement moveOriginFile, @NotNull ServerTreeNode node) {
    final ServerTree tree = ((PsiElementWithData)moveOriginFile).myTree;
    final WebServerConfig server = tree.getServer();
    // The one-slot array lets the anonymous task below read the copied flag, which getElements
    // sets here at paste time.
    final boolean[] copied = new boolean[1];
    PsiCopyPasteManager.getInstance().getElements(copied);
    final List<FileObject> sources = new ArrayList<>();
    boolean hasFolder = false;
    try {
      for (WebServerConfig.RemotePath path : ((PsiElementWithData)moveOriginFile).myPaths) {
        sources.add(server.findFile(tree.getConnection().getFileSystem(), path));
        // Set when any source is a folder, and passed to the dialog.
        hasFolder |= sources.get(sources.size() - 1).isFolder();
      }
    }
    catch (FileSystemException e) {
      // A single path that cannot be resolved drops the whole paste before the dialog appears.
      LOG.warn(e);
      return;
    }
    final FileObject target = askTarget(tree, node, sources, hasFolder, true);
    if (target == null) return;

    // The title is picked by the copy flag and includes the item count.
    final String title = WDBundle.message(copied[0] ? "copy.items.title" : "move.items.title", RemoteHostTask.getItemsMessage(sources.size()));
    ProgressManager.getInstance().run(new ServerBrowserTask(tree.getProject(), PublishConfig.getInstance(tree.getProject()), server, title,
                                                            ProjectDeploymentRevisionTracker.getInstance(tree.getProject())) {
      @Override
      protected ResultWithErrors buildOperationsList(ExecutionContext context) {
        // No operation list is built. The work is done directly in executeOperations.
        return null;
      }

      @Override
      protected boolean executeOperations(ExecutionContextBase base, RemoteConnection rConnection) {
        try {
          for (FileObject source : sources) {
            // Each source keeps its base name under the target: "/www/a.txt" pasted into "/backup"
            // becomes "/backup/a.txt".
            FileObject destination = target.resolveFile(source.getName().getBaseName());
            // an item pasted onto itself, or a folder into itself, fails and leaves the server as it was
            if (source.getName().isDescendent(destination.getName(), NameScope.DESCENDENT_OR_SELF)) {
              // Thrown into the catch below, so the loop stops at this item. Items earlier in the
              // list have already been moved or copied, and the later ones are skipped.
              throw new FileSystemException(copied[0] ? "vfs.provider/copy-file.error" : "vfs.provider/rename.error", source, destination);
            }
            if (copied[0]) {
              // SELECT_ALL copies the source together with everything below it.
              destination.copyFrom(source, Selectors.SELECT_ALL);
            }
            else {
              // The source's parent is recorded as affected before the move, because it loses the
              // item.
              base.addAffectedRoot(source.getParent().getName(), true);
              source.moveTo(destination);
            }
          }
          return true;
        }
        catch (FileSystemException e) {
          LOG.warn(e);
          // The balloon shows the task title and the exception text, and false reports that the
          // task failed.
          showBalloon(MessageType.ERROR, WDBundle.message("operation.failed", getTitle(), e.getMessage()), true);
          return false;
        }
        finally {
          // Runs on success and on failure alike, because items pasted before a failure are
          // already in the target.
          base.addAffectedRoot(target.getName(), true);
        }
      }

      @Override
      protected RemoteConnection getExistingConnection() {
        // Reuses the connection the tree browses with, so the task and the tree work on the same
        // file system.
        return tree.getConnection();
      }
    });
  }

  /**
   * After the upload dialog, uploads the project files into the node's folder on the server. The
   * clipboard is emptied after a cut, so that the cut files are pasted once.
   */
  public static void performLocalToRemotePaste(@NotNull Collection<VirtualFile> files, @NotNull ServerTreeNode node, @NotNull final ServerTree tree,
                                               @NotNull Project project, @NotNull WebServerConfig server, boolean cut) {
    final List<FileObject> sources = new ArrayList<>();
    boolean hasFolder = false;
    try {
      for (VirtualFile file : files) {
        // These local FileObjects are only for the dialog's description. The upload itself works
        // from the project files' paths.
        sources.add(VFS.getManager().toFileObject(new File(file.getPath())));
        hasFolder |= file.isDirectory();
      }
    }
    catch (FileSystemException e) {
      LOG.warn(e);
      // A local file that cannot be resolved drops the paste before the dialog appears.
      return;
    }
    final FileObject target = askTarget(tree, node, sources, hasFolder, false);
    if (target == null) return;
    // Runs after OK and before the upload starts, so a cancelled dialog leaves the clipboard as it
    // was.
    if (cut) CopyPasteManager.getInstance().setContents(new StringSelection(""));

    // The target's server path is worked out once, outside the task, and used for every file.
    final String targetPath = server.getRemotePath(target.getName()).path;
    ProgressManager.getInstance().run(new TransferTask.ListBased(project, true, PublishConfig.getInstance(project), server,
                                                                 WDBundle.message("upload.to", server.getName()), true, true, true,
                                                                 ProjectDeploymentRevisionTracker.getInstance(project)) {
      @Override
      protected ResultWithErrors buildOperationsList(ExecutionContext context) {
        List<TransferOperation> result = new ArrayList<>();
        // Each project file goes under the target by its name: targetPath "/www" and file "app"
        // give "/www/app". addUploads then recurses into folders.
        for (VirtualFile file : files) addUploads(new File(file.getPath()), DeploymentPathUtils.join(targetPath, file.getName()), result);
        // Built with an empty ErrorsAndExclusions.
        return new ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
      }

      @Override
      protected RemoteConnection getExistingConnection() {
        return tree.getConnection();
      }
    });
  }

  /**
   * Adds one transfer for the given file or folder, and then one for each entry below it. A parent
   * always comes before its children.
   */
  private static void addUploads(@NotNull File local, @NotNull String remote, @NotNull List<TransferOperation> result) {
    result.add(new TransferOperation(local, new WebServerConfig.RemotePath(remote)));
    File[] children = local.listFiles();
    // listFiles gives null for a plain file, and this ends the recursion there.
    if (children == null) return;
    // Sorting by pathname makes the upload order the same from run to run.
    Arrays.sort(children);
    for (File child : children) addUploads(child, DeploymentPathUtils.join(remote, child.getName()), result);
  }
}
