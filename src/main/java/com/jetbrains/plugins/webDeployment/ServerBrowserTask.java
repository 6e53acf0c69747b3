/*
 * Specializes the list-based transfer task for the server browser. It can mute console output,
 * shows only non-info balloons, and anchors them to the server browser tool window.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.ui.MessageType;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.WebServerToolWindowFactory;

import org.jetbrains.annotations.NotNull;

public abstract class ServerBrowserTask extends TransferTask.ListBased {
  /**
   * When true, print drops every message.
   */
  private final boolean mySilent;

  protected ServerBrowserTask(Object project, PublishConfig publishConfig, WebServerConfig server, String title,
                              @NotNull DeploymentRevisionTracker revisionTracker) {
    // The short constructor sets serverModification and silent to true.
    this(project, publishConfig, server, title, revisionTracker, true, true);
  }

  protected ServerBrowserTask(Object project, PublishConfig publishConfig, WebServerConfig server, String title,
                              @NotNull DeploymentRevisionTracker revisionTracker, boolean serverModification, boolean silent) {
    super(project, serverModification, publishConfig, server, title, false, true, true, revisionTracker);
    mySilent = silent;
  }

  protected String getBalloonAnchor() {
    return WebServerToolWindowFactory.SERVER_BROWSER_TOOLWINDOW;
  }

  @Override
  protected void print(String message, ConsoleViewContentType consoleViewContentType) {
    if (!mySilent) super.print(message, consoleViewContentType);
  }

  @Override
  protected void showBalloon(MessageType messageType, String message, boolean isTransferResult) {
    // Info balloons are dropped; warnings and errors go on to RemoteHostTask's balloon.
    if (messageType != MessageType.INFO) super.showBalloon(messageType, message, isTransferResult);
  }

}
