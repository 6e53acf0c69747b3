/*
 * Backs the path-mappings tab and also tracks which server is the project's default, keeping both
 * in a SharedDataHolder shared with the created tab. reset loads the default (id, name) pair and
 * each server's mappings from PublishConfig. Creating, deleting and copying servers edit that
 * state, and apply resolves and saves it. A toggle action lets the user mark the selected server
 * as default, and isDisplayInBold highlights it. For a null or default project, a stub tab is used
 * and the data methods do nothing.
 */
package com.jetbrains.plugins.webDeployment.ui.config.mappings;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurable;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurableTab;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurableTabProvider;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurableTabStub;
import com.jetbrains.plugins.webDeployment.ui.config.SharedDataHolder;

import icons.WebDeploymentIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.jetbrains.plugins.webDeployment.WDBundle.message;

public class MappingsConfigurableTabProvider implements DeploymentConfigurableTabProvider {

  /**
   * The pair is (server id, server name); both parts are null when no default is set.
   */
  public static final Key<Pair<String, String>> DEFAULT_SERVER = Key.create("default_server");
  public static final Key<Map<String, List<DeploymentPathMapping>>> MAPPINGS = Key.create("mappings");

  private final SharedDataHolder mySharedData = new SharedDataHolder();

  public DeploymentConfigurableTab createTab(Project project, ServerStateProvider serverStateProvider) {
    if (project == null || project.isDefault()) {
      return new DeploymentConfigurableTabStub(MappingsConfigurableTab.TITLE, 1, message("mappings.tab.stub.text"));
    }
    return new MappingsConfigurableTab(project, serverStateProvider, mySharedData);
  }

  public void reset(Project project) {
    if (project == null || project.isDefault()) {
      return;
    }
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    // Loaded first, so isNonServerDataModified compares against exactly what PublishConfig held at
    // reset time.
    mySharedData.putUserData(DEFAULT_SERVER, publishConfig.getDefaultServerIdAndName());
    Map<String, List<DeploymentPathMapping>> mappings = new HashMap<String, List<DeploymentPathMapping>>();
    for (WebServerConfig server : WebServersConfigManager.getInstance().getServers(false)) {
      mappings.put(server.getId(), publishConfig.getPathMappings(server.getId()));
    }
    mySharedData.putUserData(MAPPINGS, mappings);
  }

  public void apply(Project project, List<WebServerConfig> currentServers) {
    if (project == null || project.isDefault()) {
      return;
    }

    Pair<String, String> idAndName = getDefaultServer();
    PublishConfig config = PublishConfig.getInstance(project);
    boolean found = false;
    // The saved name comes from the live server, not the held pair. For example, a held pair
    // ("s1", "Old") with current server s1 now named "New" is saved as ("s1", "New").
    if (idAndName.first != null) {
      for (WebServerConfig server : currentServers) {
        if (server.getId().equals(idAndName.first)) {
          config.setDefaultServerIdAndName(idAndName.first, server.getName());
          found = true;
          break;
        }
      }
    }
    // Reached when no default is set or the default id matches none of currentServers, so a
    // deleted default server is cleared rather than saved.
    if (!found) {
      config.setDefaultServerIdAndName(null, null);
    }

    Map<String, List<DeploymentPathMapping>> mappings = getMappings();
    // Mappings of servers not in currentServers are dropped before saving.
    config.setPathMappings(DeploymentConfigurable.filterExistingServers(mappings, currentServers));
  }

  public boolean isNonServerDataModified(Project project) {
    if (project == null || project.isDefault()) {
      return false;
    }
    PublishConfig config = PublishConfig.getInstance(project);
    // Pair equality covers both id and name, so a change of either one counts as modified.
    return !getDefaultServer().equals(config.getDefaultServerIdAndName());
  }

  private Pair<String, String> getDefaultServer() {
    return mySharedData.getUserData(DEFAULT_SERVER);
  }

  private Map<String, List<DeploymentPathMapping>> getMappings() {
    return mySharedData.getUserData(MAPPINGS);
  }

  public void copyData(Project project, WebServerConfig from, WebServerConfig to) {
    if (project == null || project.isDefault()) {
      return;
    }
    // Copies the entry under the source id to the target id; a missing source entry stores null.
    getMappings().put(to.getId(), getMappings().get(from.getId()));
  }

  public boolean dataIsEqual(Project project, WebServerConfig server1, WebServerConfig server2) {
    if (project == null || project.isDefault()) {
      return true;
    }
    List<DeploymentPathMapping> m1 = getMappings().get(server1.getId());
    List<DeploymentPathMapping> m2 = getMappings().get(server2.getId());
    // Null-safe: two servers both lacking mappings compare as equal.
    return Comparing.equal(m1, m2);
  }

  public void onItemCreated(Project project, WebServerConfig newItem, List<WebServerConfig> currentItems) {
    if (project == null || project.isDefault()) {
      return;
    }
    List<DeploymentPathMapping> mappings = new ArrayList<DeploymentPathMapping>();
    // A new server starts with the default mappings PublishConfig.addDefaultMappings builds for
    // the project, not an empty list.
    PublishConfig.addDefaultMappings(project, mappings);
    getMappings().put(newItem.getId(), mappings);

    // When the list passed in is empty, the new server becomes the default, so the first server
    // added is chosen automatically.
    if (currentItems.isEmpty()) {
      mySharedData.putUserData(DEFAULT_SERVER, Pair.create(newItem.getId(), newItem.getName()));
    }
  }

  public void onItemDeleted(Project project, WebServerConfig item, List<WebServerConfig> currentItems) {
    if (project == null || project.isDefault()) {
      return;
    }
    // Comparing.equal is null-safe, so a default with a null id never matches and stays as it is.
    if (Comparing.equal(getDefaultServer().first, item.getId())) {
      mySharedData.putUserData(DEFAULT_SERVER, Pair.create(null, null));
    }
    getMappings().remove(item.getId());
  }

  public void createActions(boolean fromPopup,
                            Project project,
                            ArrayList<AnAction> result,
                            Computable<WebServerConfig> selectionProvider,
                            Runnable updater) {
    if (project == null || project.isDefault()) {
      return;
    }
    // Only real projects get the action; it reads and writes the same DEFAULT_SERVER data this
    // provider holds.
    result.add(new MyToggleDefaultServerAction(selectionProvider, fromPopup, updater));
  }

  public boolean isDisplayInBold(Project project, WebServerConfig item) {
    return project != null && !project.isDefault() && Comparing.equal(getDefaultServer().first, item.getId());
  }

  /**
   * Toggles whether the selected server is the default server, working on the shared
   * DEFAULT_SERVER pair.
   */
  private class MyToggleDefaultServerAction extends ToggleAction implements DumbAware {
    private final Computable<WebServerConfig> mySelectionProvider;
    private final boolean myFromPopup;
    private final Runnable myUpdater;

    public MyToggleDefaultServerAction(final Computable<WebServerConfig> selectionProvider,
                                       final boolean fromPopup,
                                       final Runnable updater) {
      super(message("use.as.default.action.text"), message("use.as.default.action.description"), WebDeploymentIcons.DefaultServer);
      mySelectionProvider = selectionProvider;
      myFromPopup = fromPopup;
      myUpdater = updater;
    }

    @Override
    public void update(AnActionEvent e) {
      super.update(e);
      final boolean enabled = mySelectionProvider.compute() != null;
      // In a popup the action stays enabled but hides without a selection, and its text and
      // description flip to say whether it will set or unset the default; elsewhere it keeps its
      // text and is only disabled.
      if (myFromPopup) {
        final boolean selected = isSelected(e);
        String text = selected ? message("dont.use.as.default.action.text") : message("use.as.default.action.text");
        e.getPresentation().setText(text);
        String description = selected ? message("dont.use.as.default.action.description") : message("use.as.default.action.description");
        e.getPresentation().setDescription(description);
        e.getPresentation().setVisible(enabled);
      }
      else {
        e.getPresentation().setEnabled(enabled);
      }
    }

    public boolean isSelected(AnActionEvent e) {
      final WebServerConfig item = mySelectionProvider.compute();
      if (item == null) return false;
      final Pair<String, String> idAndName = getDefaultServer();
      // Selected only when a server is selected and its id equals the default id; no selection
      // always reads as unselected.
      return Comparing.equal(item.getId(), idAndName.first);
    }

    public void setSelected(AnActionEvent e, boolean state) {
      if (state) {
        // Relies on a server being selected, which update ensures by disabling or hiding the
        // action otherwise.
        final WebServerConfig item = mySelectionProvider.compute();
        mySharedData.putUserData(DEFAULT_SERVER, Pair.create(item.getId(), item.getName()));
      }
      else {
        mySharedData.putUserData(DEFAULT_SERVER, Pair.create(null, null));
      }
      // The updater runs after every change so the UI can refresh, for example the bold default
      // server.
      myUpdater.run();
    }
  }
}
