/*
 * Per-project service that keeps the default server and, for each server id, a list of path
 * mappings and a list of excluded paths. Lookups turn a local path into a server path by picking
 * the mapping whose local folder is longest and still applies. Server paths are turned back by
 * picking the mapping whose server root (root folder joined with the deploy path) is longest.
 * Local exclusions are checked on the local side in both directions. The setters store copies of
 * the lists, and the map-wide exclusion setter notifies the project's deployment listeners once
 * the new lists are in place.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A project's deployment settings: its default server, and for each server the path mappings and
 * the excluded paths.
 */
public class PublishConfig {
  public enum PromptOnRemoteOverwrite {
    NONE, CHECK_CONTENT, CHECK_TIMESTAMP
  }

  public enum TraceLevel {
    GENERAL
  }

  @NotNull private final Project myProject;
  @Nullable private String myDefaultServerId;
  @Nullable private String myDefaultServerName;
  /**
   * Keyed by server id and holding copies made by the setters; a server with no entry reads as
   * having no mappings.
   */
  private final Map<String, List<DeploymentPathMapping>> myMappings = new ConcurrentHashMap<>();
  /**
   * Same keying as the mappings; entries may be local paths or server paths, and only local ones
   * take part in isExcluded.
   */
  private final Map<String, List<ExcludedPath>> myExcludedPaths = new ConcurrentHashMap<>();
  /**
   * Volatile because it is read and written without a lock; the last value set wins.
   */
  @NotNull private volatile PromptOnRemoteOverwrite myPromptOnRemoteOverwrite = PromptOnRemoteOverwrite.NONE;
  private volatile boolean myNotifyRemoteChanges;

  public PublishConfig(@NotNull Project project) {
    myProject = project;
  }

  public static PublishConfig getInstance(@NotNull Project project) {
    return project.getService(PublishConfig.class);
  }

  @NotNull
  public PromptOnRemoteOverwrite getPromptOnRemoteOverwrite() {
    return myPromptOnRemoteOverwrite;
  }

  public void setPromptOnRemoteOverwrite(@NotNull PromptOnRemoteOverwrite promptOnRemoteOverwrite) {
    myPromptOnRemoteOverwrite = promptOnRemoteOverwrite;
  }

  public boolean isNotifyRemoteChanges() {
    return myNotifyRemoteChanges;
  }

  public void setNotifyRemoteChanges(boolean notifyRemoteChanges) {
    myNotifyRemoteChanges = notifyRemoteChanges;
  }

  @NotNull
  public TraceLevel getTraceLevel() {
    // Fixed at GENERAL; no field backs the trace level.
    return TraceLevel.GENERAL;
  }

  @NotNull
  public Pair<String, String> getDefaultServerIdAndName() {
    // Both parts are null until a default is set; the name is stored next to the id, but
    // findDefaultServer matches on the id alone.
    return Pair.create(myDefaultServerId, myDefaultServerName);
  }

  public void setDefaultServerIdAndName(@Nullable String id, @Nullable String name) {
    myDefaultServerId = id;
    myDefaultServerName = name;
  }

  @Nullable
  public WebServerConfig findDefaultServer() {
    // No default set means no server, without consulting the server list.
    if (myDefaultServerId == null) return null;
    // Scans every server, not only remote ones; a stored id whose server no longer exists yields
    // null.
    for (WebServerConfig server : WebServersConfigManager.getInstance(myProject).getServers(false)) {
      if (myDefaultServerId.equals(server.getId())) return server;
    }
    return null;
  }

  public void setPathMappings(@NotNull String serverId, @NotNull List<DeploymentPathMapping> mappings) {
    // Copied so that later changes to the caller's list do not reach the stored one.
    myMappings.put(serverId, new ArrayList<>(mappings));
  }

  public void setExcludedPaths(@NotNull String serverId, @NotNull List<ExcludedPath> excludedPaths) {
    myExcludedPaths.put(serverId, new ArrayList<>(excludedPaths));
  }

  /**
   * Replaces every server's mappings; a server without a list has none.
   */
  public void setPathMappings(@NotNull Map<String, List<DeploymentPathMapping>> mappings) {
    // Cleared first so that servers missing from the new map lose their old mappings; a null list
    // is skipped, so that server also ends up with none.
    myMappings.clear();
    mappings.forEach((id, list) -> { if (list != null) setPathMappings(id, list); });
  }

  /**
   * Replaces every server's excluded paths; a server without a list has none. Tells the project's
   * deployment settings listeners.
   */
  public void setExcludedPaths(@NotNull Map<String, List<ExcludedPath>> excludedPaths) {
    myExcludedPaths.clear();
    excludedPaths.forEach((id, list) -> { if (list != null) setExcludedPaths(id, list); });
    // Sent after the map is rebuilt, so listeners read the new lists; the single-server setter
    // above sends nothing.
    myProject.getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).excludedPathsChanged();
  }

  @NotNull
  public List<DeploymentPathMapping> getPathMappings(@Nullable String serverId) {
    // A fresh copy, so callers may change it freely; getExcludedPaths, by contrast, returns the
    // stored list itself or an immutable empty one.
    return new ArrayList<>(getMappings(serverId));
  }

  /**
   * The mappings a new server starts with: the project folder to the server's root folder.
   */
  public static void addDefaultMappings(@NotNull Project project, @NotNull List<DeploymentPathMapping> mappings) {
    // A project with no base path gets no default mapping; otherwise its base path maps to "/",
    // the server's root folder.
    if (project.getBasePath() != null) mappings.add(new DeploymentPathMapping(project.getBasePath(), "/"));
  }

  @NotNull
  public List<ExcludedPath> getExcludedPaths(@Nullable String serverId) {
    return serverId == null ? List.of() : myExcludedPaths.getOrDefault(serverId, List.of());
  }

  @NotNull
  private List<DeploymentPathMapping> getMappings(@Nullable String serverId) {
    return serverId == null ? List.of() : myMappings.getOrDefault(serverId, List.of());
  }

  public boolean isExcluded(@NotNull String localPath, @NotNull WebServerConfig server) {
    // A server without an id has no stored exclusions, so nothing is excluded for it.
    if (server.getId() == null) return false;
    for (ExcludedPath excluded : myExcludedPaths.getOrDefault(server.getId(), List.of())) {
      // Remote entries are skipped here; local ones match the path itself or any path below them,
      // compared with the local file system's case rule.
      if (excluded.isLocal() && DeploymentPathUtils.isAncestor(excluded.getLocalPath(), localPath, SystemInfo.isFileSystemCaseSensitive)) return true;
    }
    return false;
  }

  /**
   * The server folder a mapping's local folder goes to: the deployment path under the server's root.
   */
  @NotNull
  public static WebServerConfig.RemotePath getRemoteRoot(@NotNull DeploymentPathMapping mapping, @NotNull WebServerConfig server) {
    // Built fresh from the server's current root folder each time, so a changed root folder moves
    // every mapping with it.
    return new WebServerConfig.RemotePath(DeploymentPathUtils.join(server.getFileTransferConfig().getRootFolder(), mapping.getDeployPath()));
  }

  /**
   * The mapping of the local path with the longest local folder, and where the path goes on the
   * server; both null when no mapping applies.
   *
   * @param ignoreExclusions when false, an excluded path has no mapping
   * @param allowAncestors   when false, only a mapping of the path itself counts
   * @param requireExisting  when true, a path that does not exist has no mapping
   */
  @NotNull
  public Pair<DeploymentPathMapping, WebServerConfig.RemotePath> getNearestMappingForLocal(@NotNull String localPath,
                                                                                         boolean ignoreExclusions,
                                                                                         boolean allowAncestors,
                                                                                         boolean requireExisting,
                                                                                         @NotNull WebServerConfig server) {
    // Since && binds tighter than ||, either a missing file (when requireExisting is set) or an
    // exclusion (when ignoreExclusions is false) ends the search before any mapping is tried.
    if (requireExisting && !new File(localPath).exists() || !ignoreExclusions && isExcluded(localPath, server)) {
      return Pair.create(null, null);
    }
    boolean caseSensitive = SystemInfo.isFileSystemCaseSensitive;
    DeploymentPathMapping nearest = null;
    for (DeploymentPathMapping mapping : getMappings(server.getId())) {
      // With allowAncestors, a mapping of any enclosing folder counts; without it, the mapped
      // folder must equal the path.
      boolean applies = allowAncestors
                        ? DeploymentPathUtils.isAncestor(mapping.getLocalPath(), localPath, caseSensitive)
                        : DeploymentPathUtils.pathsEqual(mapping.getLocalPath(), localPath, caseSensitive);
      // Longest local folder wins: for /p/web/a.js, mappings of /p and /p/web both apply, and
      // /p/web is chosen because its length 6 beats 2; on equal lengths the earlier mapping stays,
      // since the test is strict.
      if (applies && (nearest == null || mapping.getLocalPath().length() > nearest.getLocalPath().length())) {
        nearest = mapping;
      }
    }
    if (nearest == null) return Pair.create(null, null);
    // The part of the path below the chosen local folder is appended to that mapping's server
    // root.
    String relative = DeploymentPathUtils.getRelativePath(nearest.getLocalPath(), localPath);
    return Pair.create(nearest, new WebServerConfig.RemotePath(DeploymentPathUtils.join(getRemoteRoot(nearest, server).path, relative)));
  }

  @NotNull
  public Pair<DeploymentPathMapping, String> getNearestMappingDeploy2Local(@NotNull FileObject remote, boolean ignoreExclusions,
                                                                           @NotNull Deployable server) {
    // Uses only the file's name, so the remote file need not be resolved or exist.
    return getNearestMappingDeploy2Local(remote.getName(), ignoreExclusions, server);
  }

  /**
   * The mapping whose server folder holds the remote path most closely, and the local path the
   * remote one comes from; both null when no mapping applies.
   */
  @NotNull
  public Pair<DeploymentPathMapping, String> getNearestMappingDeploy2Local(@NotNull FileName remote, boolean ignoreExclusions,
                                                                           @NotNull Deployable server) {
    WebServerConfig config = server.getServer();
    DeploymentPathMapping nearest = null;
    String nearestRoot = null;
    // Mirrors the local lookup: the mapping whose server root encloses the remote path and is
    // longest wins, with the earlier one kept on a tie; case follows the server's rule.
    for (DeploymentPathMapping mapping : getMappings(config.getId())) {
      String root = getRemoteRoot(mapping, config).path;
      if (DeploymentPathUtils.isAncestor(root, remote.getPath(), config.isCaseSensitive()) &&
          (nearestRoot == null || root.length() > nearestRoot.length())) {
        nearest = mapping;
        nearestRoot = root;
      }
    }
    if (nearest == null) return Pair.create(null, null);
    // The remote path's part below the chosen root is joined onto the mapping's local folder.
    String localPath = DeploymentPathUtils.join(nearest.getLocalPath(), DeploymentPathUtils.getRelativePath(nearestRoot, remote.getPath()));
    // Exclusions are local, so they are checked only after the local path is known; an excluded
    // result drops both parts.
    if (!ignoreExclusions && isExcluded(localPath, config)) return Pair.create(null, null);
    return Pair.create(nearest, localPath);
  }

  @NotNull
  public Pair<Collection<DeploymentPathMapping>, Collection<WebServerConfig.RemotePath>> getChildMappingsDeploy2Local(@NotNull FileObject remote,
                                                                                                                     @NotNull Deployable server) {
    return getChildMappingsDeploy2Local(remote.getName(), server);
  }

  /**
   * The mappings whose server folders lie strictly below the remote path, and those folders.
   */
  @NotNull
  public Pair<Collection<DeploymentPathMapping>, Collection<WebServerConfig.RemotePath>> getChildMappingsDeploy2Local(@NotNull FileName remote,
                                                                                                                     @NotNull Deployable server) {
    WebServerConfig config = server.getServer();
    Collection<DeploymentPathMapping> mappings = new ArrayList<>();
    Collection<WebServerConfig.RemotePath> roots = new ArrayList<>();
    for (DeploymentPathMapping mapping : getMappings(config.getId())) {
      WebServerConfig.RemotePath root = getRemoteRoot(mapping, config);
      // Only roots strictly below the remote path count: for remote /var and roots /var/www and
      // /var, only /var/www is taken, because the second equals the remote path.
      if (DeploymentPathUtils.isAncestor(remote.getPath(), root.path, config.isCaseSensitive()) &&
          !DeploymentPathUtils.pathsEqual(remote.getPath(), root.path, config.isCaseSensitive())) {
        mappings.add(mapping);
        roots.add(root);
      }
    }
    // The two lists are filled together, so the n-th root belongs to the n-th mapping.
    return Pair.create(mappings, roots);
  }
}
