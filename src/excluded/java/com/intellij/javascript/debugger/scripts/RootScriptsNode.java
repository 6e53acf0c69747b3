/*
 * Root of the scripts tree, labelled "<root>" and always auto-expanded. It shows a single message
 * node naming the browser when the debug connection is not connected or no scripts are loaded, and
 * the normal script hierarchy otherwise.
 */
package com.intellij.javascript.debugger.scripts;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.ui.treeStructure.SimpleNode;
import com.intellij.util.io.socketConnection.ConnectionStatus;

import org.jetbrains.annotations.Nullable;

class RootScriptsNode extends FileNode {
  RootScriptsNode(ScriptManager scriptManager, FileInfo fileInfo, @Nullable NodeDescriptor parentNodeDescriptor) {
    super("<root>", fileInfo, scriptManager, parentNodeDescriptor);
  }

  @Override
  public boolean isAutoExpandNode() {
    return true;
  }

  @Override
  protected SimpleNode[] buildChildren() {
    // The connection is checked first, so a disconnected session reports "Not connected" even if
    // scripts remain in the tree.
    if (scriptManager.getDebugProcess().getConnection().getStatus() != ConnectionStatus.CONNECTED) {
      return new SimpleNode[]{new MessageSimpleNode(this, "Not connected to " + scriptManager.getBrowserName())};
    }
    else if (!fileInfo.hasChildren()) {
      return new SimpleNode[]{new MessageSimpleNode(this, "No scripts loaded by " + scriptManager.getBrowserName())};
    }

    return super.buildChildren();
  }
}
