package com.jetbrains.plugins.webDeployment.config;

import org.jetbrains.annotations.NotNull;

/**
 * How a server's files are reached. SFTP goes over the network; an in-place server serves the local
 * files themselves, so nothing is transferred to it.
 */
public enum AccessType {
  SFTP("SFTP", true),
  IN_PLACE("In place", false);

  @NotNull private final String myTitle;
  private final boolean myProtocolBased;

  AccessType(@NotNull String title, boolean protocolBased) {
    myTitle = title;
    myProtocolBased = protocolBased;
  }

  @NotNull
  public String getTitle() {
    return myTitle;
  }

  public boolean isProtocolBased() {
    return myProtocolBased;
  }
}
