/*
 * Abstract application-wide store of deployment servers and the SFTP options they share.
 * Subclasses keep the list; findServer only reads it.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.sftp.SftpAdvancedOptions;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The list of deployment servers, shared by all projects.
 */
public abstract class WebServersConfigManager {
  public static WebServersConfigManager getInstance(@Nullable Project project) {
    // Looks the instance up as an application component, so every project, and a null one, gets
    // the same manager.
    return ApplicationManager.getApplication().getComponent(WebServersConfigManager.class);
  }

  public static WebServersConfigManager getInstance() {
    return getInstance(null);
  }

  @Nullable
  public WebServerConfig findServer(@Nullable String id) {
    for (WebServerConfig server : getServers(false)) {
      // Servers without an id are skipped and equals(null) is false, so findServer(null) returns
      // null.
      if (server.getId() != null && server.getId().equals(id)) return server;
    }
    return null;
  }

  public abstract List<WebServerConfig> getServers(boolean remoteOnly);

  public abstract void setServers(List<WebServerConfig> servers);

  @NotNull
  public abstract SftpAdvancedOptions getSftpAdvancedOptions();

  public abstract void setSftpAdvancedOptions(@NotNull SftpAdvancedOptions options);

  public abstract void addServer(WebServerConfig newServer);
}
