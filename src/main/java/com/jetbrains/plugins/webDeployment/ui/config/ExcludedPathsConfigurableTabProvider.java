/*
 * Backs the excluded-paths tab of the deployment settings by keeping one editable map from server
 * id to excluded-path list in a SharedDataHolder, which is passed to the tab it creates. reset
 * fills the map from PublishConfig for every configured server. copyData and onItemDeleted then
 * edit it as servers are duplicated or removed, and apply writes it back, keeping only servers
 * that still exist. With a null or default project, a stub tab is shown and every data method
 * returns at once.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.plugins.webDeployment.WDBundle.message;

public class ExcludedPathsConfigurableTabProvider implements DeploymentConfigurableTabProvider {

  /**
   * Holds the map under EXCLUDED_PATHS and is handed to each created tab, so edits made in the tab
   * and by this provider land in the same map.
   */
  private final SharedDataHolder mySharedData = new SharedDataHolder();
  public static final Key<Map<String, List<ExcludedPath>>> EXCLUDED_PATHS = Key.create("excluded.paths.from.mappings.key");

  public DeploymentConfigurableTab createTab(@Nullable Project project, ServerStateProvider serverStateProvider) {
    if (project == null || project.isDefault()) {
      return new DeploymentConfigurableTabStub(ExcludedPathsConfigurableTab.TITLE, 2, message("excluded.paths.tab.stub.text"));
    }
    return new ExcludedPathsConfigurableTab(project, serverStateProvider, mySharedData);
  }

  public void copyData(Project project, WebServerConfig from, WebServerConfig to) {
    if (project == null || project.isDefault()) {
      return;
    }
    // Stores the list found under the source id under the target id; if the source has no entry,
    // get yields null and null is stored.
    getExcludedPaths().put(to.getId(), getExcludedPaths().get(from.getId()));
  }

  public boolean dataIsEqual(Project project, WebServerConfig server1, WebServerConfig server2) {
    if (project == null || project.isDefault()) {
      return true;
    }
    List<ExcludedPath> ex1 = getExcludedPaths().get(server1.getId());
    List<ExcludedPath> ex2 = getExcludedPaths().get(server2.getId());
    // Comparing.equal treats two nulls as equal, so two servers with no entry count as having the
    // same data.
    return Comparing.equal(ex1, ex2);
  }

  public boolean isNonServerDataModified(Project project) {
    // Every excluded path is kept per server, so no other data exists that could be modified.
    return false;
  }

  public void reset(Project project) {
    if (project == null || project.isDefault()) {
      return;
    }
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    Map<String, List<ExcludedPath>> excludedPaths = new HashMap<String, List<ExcludedPath>>();
    // The false argument is passed through as given; only servers returned here get an entry, and
    // each one gets whatever PublishConfig holds for its id.
    for (WebServerConfig server : WebServersConfigManager.getInstance().getServers(false)) {
      excludedPaths.put(server.getId(), publishConfig.getExcludedPaths(server.getId()));
    }
    mySharedData.putUserData(EXCLUDED_PATHS, excludedPaths);
  }

  public void apply(Project project, List<WebServerConfig> currentServers) {
    if (project == null || project.isDefault()) {
      return;
    }

    PublishConfig config = PublishConfig.getInstance(project);
    Map<String, List<ExcludedPath>> paths = getExcludedPaths();
    // Entries for ids absent from currentServers are dropped by filterExistingServers before
    // saving, so paths of servers deleted in the dialog are not persisted.
    config.setExcludedPaths(DeploymentConfigurable.filterExistingServers(paths, currentServers));
  }

  public void onItemCreated(Project project, WebServerConfig newItem, List<WebServerConfig> currentItems) {
  }

  public void onItemDeleted(Project project, WebServerConfig item, List<WebServerConfig> currentItems) {
    if (project == null || project.isDefault()) {
      return;
    }
    getExcludedPaths().remove(item.getId());
  }

  public void createActions(boolean fromPopup,
                            Project project,
                            ArrayList<AnAction> result,
                            Computable<WebServerConfig> selectionProvider,
                            Runnable updater) {
  }

  public boolean isDisplayInBold(Project project, WebServerConfig item) {
    return false;
  }

  @NotNull
  private Map<String, List<ExcludedPath>> getExcludedPaths() {
    final Map<String, List<ExcludedPath>> userData = mySharedData.getUserData(EXCLUDED_PATHS);
    // The map exists only after reset has run, so every caller needs reset to have been called
    // first for a real project.
    assert userData != null;
    return userData;
  }
}
