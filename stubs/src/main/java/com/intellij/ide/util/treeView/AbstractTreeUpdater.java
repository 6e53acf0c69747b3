// Stand-in for the IDE host: redraws a tree's nodes later on the event thread: an element's node and
// the nodes right below it.
package com.intellij.ide.util.treeView;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class AbstractTreeUpdater {
  private final JTree myTree;

  public AbstractTreeUpdater(JTree tree) {
    myTree = tree;
  }

  public void addSubtreeToUpdateByElement(Object element) {
    if (!(element instanceof TreeNode)) return;
    TreeNode node = (TreeNode)element;
    SwingUtilities.invokeLater(() -> {
      DefaultTreeModel model = (DefaultTreeModel)myTree.getModel();
      model.nodeChanged(node);
      int[] children = new int[node.getChildCount()];
      for (int i = 0; i < children.length; i++) children[i] = i;
      model.nodesChanged(node, children);
    });
  }
}
