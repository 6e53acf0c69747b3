/*
 * Each subclass picks a bundle message, filled with the server's name, for the editor panel that
 * reports a server-side change. createPanel turns that fixed text into a new panel on each call.
 */
package com.jetbrains.plugins.webDeployment.conflicts;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTrackerBase;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the panel that tells, on top of a file's editor, what the check of its server copy found.
 */
public abstract class RemoteChangeNotificationPanelCreator {
  @NotNull private final String myMessage;

  protected RemoteChangeNotificationPanelCreator(@NotNull String message) {
    myMessage = message;
  }

  /**
   * The text is fixed at construction, so each call gives a new panel with the same message.
   */
  @Nullable
  public EditorNotificationPanel createPanel(@NotNull FileEditor editor) {
    EditorNotificationPanel panel = new EditorNotificationPanel();
    panel.setText(myMessage);
    return panel;
  }

  /**
   * The server copy changed since the base revision and differs from the local file.
   */
  public static class Update extends RemoteChangeNotificationPanelCreator {
    public Update(@NotNull VirtualFile file, @NotNull WebServerConfig server, @NotNull PublishConfig config,
                  @Nullable DeploymentRevisionTracker.Revision revision, @NotNull Project project) {
      // Message key remote.changed.panel, filled with the server's name.
      super(WDBundle.message("remote.changed.panel", server.getName()));
    }
  }

  public static class Delete extends RemoteChangeNotificationPanelCreator {
    public Delete(@NotNull VirtualFile file, @NotNull WebServerConfig server, @NotNull Project project) {
      // Message key remote.deleted.panel, filled with the server's name.
      super(WDBundle.message("remote.deleted.panel", server.getName()));
    }
  }

  public static class TooLargeFile extends RemoteChangeNotificationPanelCreator {
    public TooLargeFile(@NotNull VirtualFile file, @NotNull WebServerConfig server, @NotNull Project project, @NotNull FileObject remoteFile,
                        @NotNull DeploymentPathMapping mapping) {
      // The size limit is passed as plain text next to the server's name; no unit is added here.
      super(WDBundle.message("remote.too.large.panel", server.getName(), String.valueOf(DeploymentRevisionTrackerBase.MAX_FILE_SIZE)));
    }
  }

  public static class Cancel extends RemoteChangeNotificationPanelCreator {
    public Cancel(@NotNull VirtualFile file, @NotNull Project project, @NotNull PublishConfig config, @NotNull WebServerConfig server) {
      // Message key remote.check.cancelled.panel, filled with the server's name.
      super(WDBundle.message("remote.check.cancelled.panel", server.getName()));
    }
  }
}
