/*
 * Names the typed keys under which the server browser publishes its state. Each key is made once
 * by DataKey.create with a fixed id, and actions read the value back from the event's DataContext.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.DataKey;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;

import org.apache.commons.vfs2.FileObject;

/**
 * What the server browser hands to actions: its tree, the selected server items, their server and
 * its open connection.
 */
public final class WebDeploymentDataKeys {
  public static final DataKey<ServerTree> SERVER_TREE = DataKey.create("WebDeployment.ServerTree");
  /**
   * The selected server items as Commons VFS file objects.
   */
  public static final DataKey<FileObject[]> REMOTE_ITEMS = DataKey.create("WebDeployment.RemoteItems");
  public static final DataKey<Deployable> DEPLOYABLE = DataKey.create("WebDeployment.Deployable");
  public static final DataKey<RemoteConnection> REMOTE_CONNECTION = DataKey.create("WebDeployment.RemoteConnection");
  /**
   * The selected tree nodes, which can hold more than one item.
   */
  public static final DataKey<ServerTreeNode[]> SERVER_NODES = DataKey.create("WebDeployment.ServerNodes");
  public static final DataKey<WebServerConfig> SERVER_CONFIG = DataKey.create("WebDeployment.ServerConfig");

  private WebDeploymentDataKeys() {
  }
}
