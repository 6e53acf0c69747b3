/*
 * Fills ServerPathsTab with excluded paths. There are two columns, the path and where it is, and
 * only the path column can be edited (editableColumns 1). It is shown as the tab with index 2,
 * after mappings. The where column holds the LOCAL or REMOTE label, and fromRow takes any label
 * other than LOCAL as remote.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the selected server's excluded local and remote paths and edits them.
 */
public class ExcludedPathsConfigurableTab extends ServerPathsTab<ExcludedPath> {
  public static final String TITLE = "Excluded Paths";
  private static final String LOCAL = "local";
  private static final String REMOTE = "on server";

  public ExcludedPathsConfigurableTab(@NotNull Project project,
                                      @NotNull DeploymentConfigurableTabProvider.ServerStateProvider serverStateProvider,
                                      @NotNull SharedDataHolder sharedData) {
    super(project, serverStateProvider, sharedData, ExcludedPathsConfigurableTabProvider.EXCLUDED_PATHS, 1, "Excluded path", "Where");
  }

  @NotNull
  public String getTitle() {
    return TITLE;
  }

  public int getIndex() {
    return 2;
  }

  @NotNull
  protected Map<String, Object[]> getNewRows() {
    Map<String, Object[]> rows = new LinkedHashMap<>();
    // A new local row starts at the project's base path, and a new remote row at the server root
    // "/". A LinkedHashMap keeps the buttons in this order.
    rows.put("Add Local Path", new Object[]{myProject.getBasePath(), LOCAL});
    rows.put("Add Remote Path", new Object[]{"/", REMOTE});
    return rows;
  }

  @NotNull
  protected Object[] toRow(@NotNull ExcludedPath path) {
    return new Object[]{path.getLocalPath(), path.isLocal() ? LOCAL : REMOTE};
  }

  @NotNull
  protected ExcludedPath fromRow(@NotNull Object[] row) {
    // The where cell is compared with LOCAL by equals, so a null or changed label reads as a
    // remote path.
    return new ExcludedPath(String.valueOf(row[0]), LOCAL.equals(row[1]));
  }
}
