/*
 * Keeps deployment revisions for one non-default project, keyed by the project name and its base
 * directory path. Its lifetime is tied to the project, and it listens on the deployment config
 * topic. When remote-overwrite prompting is set to NONE it closes its map and clears the tracked
 * files.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;

import org.jetbrains.annotations.NotNull;

public class ProjectDeploymentRevisionTracker extends DeploymentRevisionTrackerBase {

  public ProjectDeploymentRevisionTracker(@NotNull Project project) {
    super(project, project.getName(), getProjectPathForTracker(project));
    Disposer.register(project, this);
    // The connection is parented to this tracker, so the subscription ends when the tracker is
    // disposed together with the project.
    project.getMessageBus().connect(this).subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG, new DeploymentConfigChangeListener() {
      @Override
      public void deploymentConfigChanged() {
      }

      @Override
      public void optionsChanged() {
        // Only a switch to NONE drops the tracked state; other option changes leave it intact.
        if (PublishConfig.getInstance(project).getPromptOnRemoteOverwrite() == PublishConfig.PromptOnRemoteOverwrite.NONE) {
          closeMap();
          clearFiles();
        }
      }

      @Override
      public void excludedPathsChanged() {
      }
    });
  }

  /**
   * Runs inside the super call, so a default project or one without a base directory makes
   * construction throw before any state is set.
   */
  private static String getProjectPathForTracker(@NotNull Project project) {
    if (project.isDefault()) {
      throw new IllegalStateException("ProjectDeploymentRevisionTracker is non-default project service.");
    }
    VirtualFile baseDir = project.getBaseDir();
    if (baseDir == null) {
      throw new IllegalStateException("Non-default project with null base directory");
    }
    return baseDir.getPath();
  }

  /**
   * Looked up as a project component under the interface type, so callers get whatever
   * implementation is registered for it.
   */
  public static DeploymentRevisionTracker getInstance(@NotNull Project project) {
    return project.getComponent(DeploymentRevisionTracker.class);
  }
}
