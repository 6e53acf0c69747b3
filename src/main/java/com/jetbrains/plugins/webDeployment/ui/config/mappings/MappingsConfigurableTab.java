/*
 * Fills ServerPathsTab with path mappings. Both columns can be edited (editableColumns 2), and it
 * is shown as the tab with index 1, before the excluded paths tab. Each row converts to and from a
 * DeploymentPathMapping of a local path and a deployment path.
 */
package com.jetbrains.plugins.webDeployment.ui.config.mappings;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurableTabProvider;
import com.jetbrains.plugins.webDeployment.ui.config.ServerPathsTab;
import com.jetbrains.plugins.webDeployment.ui.config.SharedDataHolder;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the selected server's mappings (local path, deployment path on the server) and edits them.
 */
public class MappingsConfigurableTab extends ServerPathsTab<DeploymentPathMapping> {
  public static final String TITLE = "Mappings";

  public MappingsConfigurableTab(@NotNull Project project,
                                 @NotNull DeploymentConfigurableTabProvider.ServerStateProvider serverStateProvider,
                                 @NotNull SharedDataHolder sharedData) {
    super(project, serverStateProvider, sharedData, MappingsConfigurableTabProvider.MAPPINGS, 2, "Local path", "Deployment path on server");
  }

  @NotNull
  public String getTitle() {
    return TITLE;
  }

  public int getIndex() {
    return 1;
  }

  @NotNull
  protected Map<String, Object[]> getNewRows() {
    // There is a single add button. A new mapping starts from the project's base path to the
    // server root "/". Map.of gives an immutable map, which is fine because it is only read.
    return Map.of("Add Mapping", new Object[]{myProject.getBasePath(), "/"});
  }

  @NotNull
  protected Object[] toRow(@NotNull DeploymentPathMapping mapping) {
    return new Object[]{mapping.getLocalPath(), mapping.getDeployPath()};
  }

  @NotNull
  protected DeploymentPathMapping fromRow(@NotNull Object[] row) {
    // Both cells go through String.valueOf, so any value typed into the table is stored as its
    // text.
    return new DeploymentPathMapping(String.valueOf(row[0]), String.valueOf(row[1]));
  }
}
