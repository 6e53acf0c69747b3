/*
 * A Swing tree node that stands for one server path, either a folder or a file, inside a
 * ServerTree. Its child list and loaded flag are package-visible and are not filled or set in the
 * code shown here. Every TreeNode query answers straight from that list, so a folder shows only
 * the children that some other code has already added to it.
 */
package com.jetbrains.plugins.webDeployment.ui.remotebrowser;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A folder or file of the server in the server browser's tree. A folder's children are read from the
 * server when it is first expanded.
 */
public class ServerTreeNode implements TreeNode {
  @NotNull private final ServerTree myTree;
  @Nullable private final ServerTreeNode myParent;
  @NotNull private final WebServerConfig.RemotePath myPath;
  private final boolean myFolder;
  /**
   * getChildAt, getChildCount, getIndex and children all read this list, so it has to be filled
   * before the tree asks for children.
   */
  final List<ServerTreeNode> myChildren = new ArrayList<>();
  boolean myLoaded;

  /**
   * A null parent marks the root; toString and the paste checks in the package tell the root apart
   * by this.
   */
  ServerTreeNode(@NotNull ServerTree tree, @Nullable ServerTreeNode parent, @NotNull WebServerConfig.RemotePath path, boolean folder) {
    myTree = tree;
    myParent = parent;
    myPath = path;
    myFolder = folder;
  }

  @NotNull
  public WebServerConfig.RemotePath getPath() {
    return myPath;
  }

  public Project getProject() {
    return myTree.getProject();
  }

  public boolean isFolder() {
    return myFolder;
  }

  @Override
  public ServerTreeNode getParent() {
    return myParent;
  }

  @Override
  public TreeNode getChildAt(int childIndex) {
    return myChildren.get(childIndex);
  }

  @Override
  public int getChildCount() {
    return myChildren.size();
  }

  @Override
  public int getIndex(TreeNode node) {
    return myChildren.indexOf(node);
  }

  /**
   * Depends only on the folder flag and never on the list, so a folder with no children loaded yet
   * still reports that it can hold children.
   */
  @Override
  public boolean getAllowsChildren() {
    return myFolder;
  }

  /**
   * A folder is never a leaf, even while its child list is empty.
   */
  @Override
  public boolean isLeaf() {
    return !myFolder;
  }

  @Override
  public Enumeration<? extends TreeNode> children() {
    return Collections.enumeration(myChildren);
  }

  @Override
  public String toString() {
    // The root shows its whole path; any other node shows the text after the last '/', so
    // "/var/www/index.html" gives "index.html". A path with no '/' gives lastIndexOf -1, and the
    // whole path is shown.
    return myParent == null ? myPath.path : myPath.path.substring(myPath.path.lastIndexOf('/') + 1);
  }
}
