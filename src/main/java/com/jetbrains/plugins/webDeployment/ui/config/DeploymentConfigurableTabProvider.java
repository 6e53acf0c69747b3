package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nullable;

public interface DeploymentConfigurableTabProvider {
  /**
   * Plugin descriptors must register implementations under exactly this ID, or the provider is
   * never found.
   */
  ExtensionPointName<DeploymentConfigurableTabProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.plugins.webDeployment.deploymentConfigurableTabProvider");

  /**
   * Both the project argument and the result may be null, so callers must handle a missing tab and
   * implementations a missing project.
   */
  @Nullable
  DeploymentConfigurableTab createTab(@Nullable Project project, ServerStateProvider serverStateProvider);

  /**
   * Argument order matters: data goes from the first config into the second.
   */
  void copyData(Project project, WebServerConfig from, WebServerConfig to);
  /**
   * Should agree with copyData, so that a copy compares equal to its source.
   */
  boolean dataIsEqual(Project project, WebServerConfig server1, WebServerConfig server2);

  boolean isNonServerDataModified(Project project);
  void reset(Project project);
  void apply(Project project, List<WebServerConfig> currentServers);

  void onItemCreated(Project project, WebServerConfig newItem, List<WebServerConfig> otherItems);
  void onItemDeleted(Project project, WebServerConfig deletedItem, List<WebServerConfig> otherItems);

  /**
   * Populate the given list of actions with actions connected to servers on the UI.
   *
   * @param fromPopup distinguishes toolbar actions from popup menu actions
   * @param project active project
   * @param list of actions to populate
   * @param configProvider the source of the server tree selection
   * @param onDataChanged tree states observer
   */
  void createActions(boolean fromPopup,
                     Project project,
                     ArrayList<AnAction> list,
                     Computable<WebServerConfig> configProvider,
                     Runnable onDataChanged);
  boolean isDisplayInBold(Project project, WebServerConfig server);

  /**
   * Provides access to the state of the containing UI component.
   */
  interface ServerStateProvider extends Computable<WebServerConfig> {
    void addListener(ChangeListener serversTreeListener, Disposable parentDisposable);

    String getServerId();

    String getServerName();

    // Updates the server fields of the given server copy
    void updatePassword(WebServerConfig serverCopy);
  }
}
