/*
 * A node of the scripts tree that wraps one FileInfo, showing its name with a JavaScript icon for
 * files or a folder icon otherwise. Child nodes are built from the FileInfo children, and chains
 * of single-directory folders are merged into one node whose label joins the segments with '/'.
 * Double-click or Enter on a leaf file asks the debug process held by the ScriptManager to open
 * that script's source.
 */
package com.intellij.javascript.debugger.scripts;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.treeStructure.CachingSimpleNode;
import com.intellij.ui.treeStructure.SimpleNode;
import com.intellij.ui.treeStructure.SimpleTree;
import com.intellij.util.PlatformIcons;

import java.awt.event.InputEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class FileNode extends CachingSimpleNode {
  /**
   * Display label; it can differ from fileInfo.getName() when directories were merged into this
   * node.
   */
  private final String name;
  protected final FileInfo fileInfo;
  protected final ScriptManager scriptManager;

  public FileNode(String name, @NotNull FileInfo fileInfo, ScriptManager scriptManager, @Nullable NodeDescriptor parentDescriptor) {
    super(scriptManager.getProject(), parentDescriptor);

    this.name = name;
    this.fileInfo = fileInfo;
    this.scriptManager = scriptManager;
  }

  @Override
  protected void update(PresentationData presentation) {
    presentation.addText(name, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    presentation.setIcon(fileInfo.isFile() ? JavaScriptSupportLoader.JAVASCRIPT.getIcon() : PlatformIcons.FOLDER_ICON);
  }

  @Override
  public int getWeight() {
    // Files and directories get different weights, so the tree can group them apart.
    return fileInfo.isFile() ? 10 : 20;
  }

  @NotNull
  @Override
  public Object[] getEqualityObjects() {
    // Identity is the URL plus name, so a node rebuilt for the same entry compares equal to the
    // old one.
    return new Object[]{fileInfo.getUrl(), fileInfo.getName()};
  }

  @NotNull
  public FileInfo getFileInfo() {
    return fileInfo;
  }

  @Override
  protected SimpleNode[] buildChildren() {
    FileInfo[] realChildren = fileInfo.getChildren();
    if (realChildren.length == 0) {
      return NO_CHILDREN;
    }

    final SimpleNode[] result = new SimpleNode[realChildren.length];
    int count = 0;
    for (FileInfo child : realChildren) {
      String name = child.getName();
      FileInfo singleChild;
      // collapse chains of single-child directories into one node
      while (true) {
        // The loop stops when getSingleChild returns null or a file, so a file is never folded
        // into a directory label; e.g. a/b/c.js with a holding only b yields a node named "a/b".
        singleChild = child.getSingleChild();
        if (singleChild == null || singleChild.isFile()) {
          break;
        }
        name += '/' + singleChild.getName();
        child = singleChild;
      }

      // The node wraps the deepest merged directory, so its own children are read from there.
      result[count++] = new FileNode(name, child, scriptManager, this);
    }
    return result;
  }

  @Override
  public void handleDoubleClickOrEnter(SimpleTree tree, InputEvent inputEvent) {
    // Only leaf files navigate, because navigateToSource asserts that the FileInfo carries a
    // ScriptInfo.
    if (fileInfo.isFile() && !fileInfo.hasChildren()) {
      navigateToSource();
    }
  }

  public void navigateToSource() {
    ScriptInfo scriptInfo = fileInfo.getInfo();
    assert scriptInfo != null;
    scriptManager.getDebugProcess().openSourceFile(scriptInfo);
  }
}
