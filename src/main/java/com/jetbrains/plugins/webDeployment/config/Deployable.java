/*
 * Wraps one WebServerConfig as a deployment target; its getters, validation and credential copying
 * all delegate to that config.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentialsHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A server as a target of deployment actions.
 */
public final class Deployable {
  @NotNull private final WebServerConfig myServer;

  private Deployable(@NotNull WebServerConfig server) {
    myServer = server;
  }

  @NotNull
  public static Deployable create(@NotNull WebServerConfig server) {
    return new Deployable(server);
  }

  @NotNull
  public static Deployable create(@NotNull WebServerConfig server, @Nullable Project project) {
    return new Deployable(server);
  }

  @NotNull
  public WebServerConfig getServer() {
    return myServer;
  }

  @NotNull
  public WebServerConfig computeWebServerConfig() {
    // Returns the wrapped config itself, just as getServer does.
    return myServer;
  }

  public String getId() {
    return myServer.getId();
  }

  public String getName() {
    return myServer.getName();
  }

  @Nullable
  public String validateFastInternal() {
    // Validation is taken from the server's file transfer config.
    return myServer.getFileTransferConfig().validateFast();
  }

  public void copyToCredentials(@NotNull RemoteCredentialsHolder credentials) {
    // The holder is filled from the server's file transfer settings.
    credentials.copyFrom(myServer.getFileTransferConfig());
  }
}
