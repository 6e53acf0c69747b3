/*
 * Provides cut, copy and paste for the remote server tree, plus a listener that refreshes that
 * tree when the clipboard changes. Cut and copy store one PSI element, built from the server tree
 * by RemoteMoveProvider, in PsiCopyPasteManager; they differ only in the copied flag. Paste moves
 * that stored element to another remote location, or uploads local project files from the
 * clipboard to the first selected node. The listener takes the remote paths carried by the old and
 * new clipboard contents and schedules the matching tree nodes' parents for update.
 */
package com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd;

import com.intellij.ide.CopyPasteSupport;
import com.intellij.ide.CopyPasteUtil;
import com.intellij.ide.CopyProvider;
import com.intellij.ide.CutProvider;
import com.intellij.ide.PasteProvider;
import com.intellij.ide.PsiCopyPasteManager;
import com.intellij.ide.util.treeView.AbstractTreeUpdater;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.containers.ArrayListSet;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Collection;

import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

public class MoveCopyPasteSupport implements CopyPasteSupport {

  /**
   * Each call returns a new provider; the providers hold no fields, so every decision is read from
   * the DataContext passed in.
   */
  public CutProvider getCutProvider() {
    return new MyCutProvider();
  }

  public CopyProvider getCopyProvider() {
    return new MyCopyProvider();
  }

  public PasteProvider getPasteProvider() {
    return new MyPasteProvider();
  }

  private static class MyCutProvider implements CutProvider {
    public void performCut(@NotNull final DataContext dataContext) {
      final ServerTree serverTree = WebDeploymentDataKeys.SERVER_TREE.getData(dataContext);
      if (serverTree == null) return;
      // The false flag records the content as cut rather than copied, which later turns a paste
      // into a move.
      PsiCopyPasteManager.getInstance().setElements(new PsiElement[]{RemoteMoveProvider.createPsiElementWithData(serverTree)}, false);
    }

    public boolean isCutEnabled(@NotNull final DataContext dataContext) {
      // Enablement looks only at the selected nodes, so cut can be enabled while performCut still
      // returns early because no server tree is in the context.
      return RemoteMoveProvider.checkNotEmpty(WebDeploymentDataKeys.SERVER_NODES.getData(dataContext), false);
    }

    public boolean isCutVisible(@NotNull final DataContext dataContext) {
      // Cut is always visible, so only the enabled state hides the action's effect.
      return true;
    }
  }

  private static class MyCopyProvider implements CopyProvider {
    public void performCopy(@NotNull final DataContext dataContext) {
      final ServerTree serverTree = WebDeploymentDataKeys.SERVER_TREE.getData(dataContext);
      if (serverTree == null) return;
      PsiCopyPasteManager.getInstance().setElements(new PsiElement[]{RemoteMoveProvider.createPsiElementWithData(serverTree)}, true);
    }

    public boolean isCopyEnabled(@NotNull final DataContext dataContext) {
      return RemoteMoveProvider.checkNotEmpty(WebDeploymentDataKeys.SERVER_NODES.getData(dataContext), true);
    }

    public boolean isCopyVisible(@NotNull final DataContext dataContext) {
      return true;
    }
  }

  private static class MyPasteProvider implements PasteProvider {
    public void performPaste(@NotNull final DataContext dataContext) {
      final ServerTreeNode[] nodes = WebDeploymentDataKeys.SERVER_NODES.getData(dataContext);
      if (nodes == null || nodes.length == 0) return;
      // Only the first selected node is used as the paste target, even if several are selected.
      final ServerTreeNode node = nodes[0];
      final ServerTree serverTree = WebDeploymentDataKeys.SERVER_TREE.getData(dataContext);
      if (serverTree == null) return;

      // The remote-to-remote branch is tried first, so when both kinds of paste apply the remote
      // one wins.
      if (RemoteMoveProvider.isFromRemotePasteEnabled(dataContext, true)) {
        final PsiElement moveOriginFile = RemoteMoveProvider.getCutPsiElementWithData();
        if (moveOriginFile == null) return;
        RemoteMoveProvider.performRemoteToRemotePaste(moveOriginFile, node);
        // Replacing the clipboard contents means the remote element just pasted is no longer the
        // current clipboard content.
        CopyPasteManager.getInstance().setContents(new StringSelection(""));
      } else if (isFromProjectViewPasteEnabled(dataContext)) {
        // The one-slot array is an out-parameter through which getElements reports whether the
        // content was copied or cut.
        final boolean[] isCopied = new boolean[1];
        final PsiElement[] elements = PsiCopyPasteManager.getInstance().getElements(isCopied);
        if (elements == null || elements.length == 0) return;
        // ArrayListSet drops duplicate files while keeping their order.
        final Collection<VirtualFile> files = new ArrayListSet<VirtualFile>();
        for (final PsiElement element : elements) {
          // A single non-file element or invalid file aborts the whole paste instead of being
          // skipped.
          if (!(element instanceof PsiFileSystemItem)) return;
          final VirtualFile vf = ((PsiFileSystemItem)element).getVirtualFile();
          if (vf == null || !vf.isValid()) return;
          files.add(vf);
        }

        // The last argument is the inverse of isCopied, so cut content is moved and copied content
        // is copied.
        RemoteMoveProvider.performLocalToRemotePaste(files, node, serverTree, serverTree.getProject(), serverTree.getServer(), !isCopied[0]);
      }
    }

    public boolean isPastePossible(@NotNull final DataContext dataContext) {
      // Paste is offered exactly when it is enabled.
      return isPasteEnabled(dataContext);
    }

    public boolean isPasteEnabled(@NotNull final DataContext dataContext) {
      return RemoteMoveProvider.isFromRemotePasteEnabled(dataContext, true) || isFromProjectViewPasteEnabled(dataContext);
    }

    /**
     * Requires a server config, exactly one selected node, and clipboard elements that are all
     * valid local files. For example, with two nodes selected this returns false, even though
     * performPaste would use only the first.
     */
    private static boolean isFromProjectViewPasteEnabled(@NotNull final DataContext dataContext) {
      final WebServerConfig config = WebDeploymentDataKeys.SERVER_CONFIG.getData(dataContext);
      if (config == null) return false;

      final ServerTreeNode[] nodes = WebDeploymentDataKeys.SERVER_NODES.getData(dataContext);
      if (nodes == null || nodes.length != 1) return false;

      final boolean[] isCopied = new boolean[1];
      final PsiElement[] elements = PsiCopyPasteManager.getInstance().getElements(isCopied);
      if (elements == null || elements.length == 0) return false;

      final Project project = nodes[0].getProject();

      // Only the first element's project is compared with the target node's project.
      if (project != elements[0].getProject()) return false;

      for (PsiElement element : elements) {
        if (!(element instanceof PsiFileSystemItem)) return false;
        final VirtualFile vf = ((PsiFileSystemItem)element).getVirtualFile();
        if (vf == null || !vf.isValid() || !vf.isInLocalFileSystem()) return false;
      }

      return true;
    }
  }

  public static class RemoteHostCopyPasteListener implements CopyPasteManager.ContentChangedListener {
    private final AbstractTreeUpdater myUpdater;
    private final JTree myTree;

    public RemoteHostCopyPasteListener(final AbstractTreeUpdater updater, final JTree tree) {
      myUpdater = updater;
      myTree = tree;
    }

    /**
     * Both the old and the new contents are processed, so nodes that lose and nodes that gain
     * clipboard status are both refreshed.
     */
    public void contentChanged(final Transferable oldTransferable, final Transferable newTransferable) {
      updateByTransferable(oldTransferable);
      updateByTransferable(newTransferable);
    }

    private void updateByTransferable(final Transferable t) {
      final PsiElement[] elems = CopyPasteUtil.getElementsInTransferable(t);
      // Only the first element is inspected, matching the single element stored by cut and copy.
      if (elems.length == 0) return;
      final PsiElement fileWithData = elems[0];
      final Collection<WebServerConfig.RemotePath> paths = RemoteMoveProvider.getPaths(fileWithData);
      if (paths == null || paths.isEmpty()) return;

      final Collection<ServerTreeNode> fileNodes = RemoteMoveProvider.getServerNodes(paths, myTree);

      for (ServerTreeNode node : fileNodes) {
        // The parent's subtree is queued rather than the node itself, so the node's entry in its
        // parent's child list is rebuilt.
        myUpdater.addSubtreeToUpdateByElement(node.getParent());
      }
    }
  }
}
