package com.jetbrains.plugins.webDeployment.ui;

/**
 * The server browser tool window.
 */
public final class WebServerToolWindowFactory {
  public static final String SERVER_BROWSER_TOOLWINDOW = "Remote Host";

  private WebServerToolWindowFactory() {
  }
}
