/*
 * Keeps the application-wide list of web server configs and the global SFTP advanced options. The
 * platform persists them in webServers.xml in the application config directory and offers that
 * file for settings export. The platform calls loadState after reading the file and getState when
 * saving, and getState returns deep copies. Setters and addServer store clones, so later edits by
 * callers do not reach the saved state. Of these, only addServer publishes a change event.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.ExportableComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ultimate.PluginVerifier;
import com.intellij.ultimate.UltimateVerifier;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.config.sftp.SftpAdvancedOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "WebServers", storages = @Storage(file = "$APP_CONFIG$/webServers.xml"))
public class WebServersConfigManagerImpl extends WebServersConfigManager
  implements PersistentStateComponent<WebServersConfigManagerImpl.State>, ExportableComponent {

  public static class State {
    /**
     * Servers are written without a wrapping tag, and the options go under the
     * sftpAdvancedGlobalOptions element.
     */
    @AbstractCollection(surroundWithTag = false)
    public List<WebServerConfig> servers = new ArrayList<>();
    @Tag("sftpAdvancedGlobalOptions")
    public SftpAdvancedOptions mySftpAdvancedOptions = new SftpAdvancedOptions();
  }

  /**
   * Holds an empty state until the platform calls loadState.
   */
  private State myState = new State();

  public WebServersConfigManagerImpl(final UltimateVerifier verifier) {
    PluginVerifier.verifyUltimatePlugin(verifier);
  }

  @Override
  public State getState() {
    final State state = new State();
    for (WebServerConfig server : myState.servers) {
      // Cloning keeps the serializer and any caller from changing the live configs.
      state.servers.add(server.clone());
    }
    state.mySftpAdvancedOptions = myState.mySftpAdvancedOptions.clone();
    return state;
  }

  @Override
  public void loadState(final State state) {
    // The loaded state is adopted without copying. Servers missing an id get a fresh one, and then
    // duplicate names are resolved by fixDuplicatingNames.
    myState = state;
    for (WebServerConfig server : myState.servers) {
      if (StringUtil.isEmpty(server.getId())) {
        server.setId(WebServerConfig.getNextId());
      }
    }
    WebServerConfig.fixDuplicatingNames(myState.servers);
  }

  @Override
  public List<WebServerConfig> getServers(boolean remoteOnly) {
    if (remoteOnly) {
      // A new list holding the live config objects that need transfer, not clones.
      final List<WebServerConfig> result = new ArrayList<>();
      for (WebServerConfig server : myState.servers) {
        if (server.needsTransfer()) {
          result.add(server);
        }
      }
      return result;
    }
    // The view blocks adding and removing entries, but its elements are live configs, and later
    // list changes show through it.
    return Collections.unmodifiableList(myState.servers);
  }

  @Override
  public void setServers(List<WebServerConfig> servers) {
    // Replaces every server with clones of the given ones and publishes no change event.
    myState.servers.clear();
    for (WebServerConfig server : servers) {
      myState.servers.add(server.clone());
    }
  }

  @Override
  @NotNull
  public SftpAdvancedOptions getSftpAdvancedOptions() {
    // A copy is returned, so changes take effect only through setSftpAdvancedOptions.
    return myState.mySftpAdvancedOptions.clone();
  }

  @Override
  public void setSftpAdvancedOptions(@NotNull final SftpAdvancedOptions options) {
    myState.mySftpAdvancedOptions = options.clone();
  }

  @Override
  public void addServer(final WebServerConfig newServer) {
    myState.servers.add(newServer.clone());
    // Subscribers to the deployment config topic are notified synchronously after the server is
    // stored.
    ApplicationManager.getApplication().getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).deploymentConfigChanged();
  }

  @NotNull
  public File[] getExportFiles() {
    // Points at the same webServers options file that the storage annotation writes.
    return new File[]{PathManager.getOptionsFile("webServers")};
  }

  @NotNull
  public String getPresentableName() {
    return WDBundle.message("web.servers.exportable.component.name");
  }
}
