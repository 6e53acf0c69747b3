/*
 * Stores base revisions per server and local path in a properties file under a deployment folder
 * in the IDE config directory. The map is loaded lazily on first access, and each put rewrites the
 * whole file. All map access is synchronized on the tracker. dispose only drops the in-memory map,
 * so the next access reloads it from disk.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.ThrowableComputable;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the tracked revisions in a map, saved in a file of its own under the settings folder.
 */
public abstract class DeploymentRevisionTrackerBase implements DeploymentRevisionTracker {
  /**
   * Larger files get no base revision.
   */
  public static final int MAX_FILE_SIZE = 1024 * 1024;

  private static final Logger LOG = Logger.getInstance(DeploymentRevisionTrackerBase.class.getName());
  @NotNull private final File myStorage;
  private Map<String, String> myMap;

  protected DeploymentRevisionTrackerBase(@NotNull Project project, @NotNull String name, @NotNull String path) {
    // For example, the name tracker and a path whose hashCode is 255 give the file tracker.ff.
    myStorage = new File(new File(PathManager.getConfigPath(), "deployment"), name + "." + Integer.toHexString(path.hashCode()));
  }

  /**
   * The map from the server id and the local path to the revision, "timestamp:base64 content";
   * read from the file on first use.
   */
  @NotNull
  private synchronized Map<String, String> getMap() {
    if (myMap == null) {
      Properties stored = new Properties();
      // A missing file leaves the map empty, and read errors are only logged, so an unreadable
      // file gives an empty or partial map.
      if (myStorage.isFile()) {
        try (InputStream in = new FileInputStream(myStorage)) {
          stored.load(in);
        }
        catch (IOException e) {
          LOG.warn(e);
        }
      }
      myMap = new HashMap<>();
      for (String key : stored.stringPropertyNames()) {
        myMap.put(key, stored.getProperty(key));
      }
    }
    return myMap;
  }

  @Nullable
  @Override
  public synchronized Revision getBaseRevision(@NotNull String path, @NotNull WebServerConfig server) {
    // Keys join the server id and the path with "|": server id s1 and path /a/b.txt give
    // s1|/a/b.txt.
    String value = getMap().get(server.getId() + "|" + path);
    if (value == null) return null;
    int colon = value.indexOf(':');
    // Splits at the first colon: the digits before it are the timestamp, and the rest is decoded
    // from Base64 into the content.
    return new Revision(Long.parseLong(value.substring(0, colon)), Base64.getDecoder().decode(value.substring(colon + 1)));
  }

  @Override
  public synchronized void putBaseRevision(@NotNull String path, @NotNull WebServerConfig server,
                                           @NotNull ThrowableComputable<Revision, IOException> revisionFactory) throws IOException {
    // The factory runs before anything is stored, so if it throws IOException the map and the file
    // stay unchanged.
    Revision revision = revisionFactory.compute();
    getMap().put(server.getId() + "|" + path, revision.timestamp + ":" + Base64.getEncoder().encodeToString(revision.content));
    Properties stored = new Properties();
    // getMap has filled myMap just above, so the copy writes every tracked revision, not only the
    // new one.
    stored.putAll(myMap);
    // Creates the deployment folder on first write; if it still cannot be created, opening the
    // stream throws IOException.
    myStorage.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(myStorage)) {
      stored.store(out, null);
    }
  }

  protected synchronized void closeMap() {
    // Only the cached map is dropped; the file stays, so the next access reloads it.
    myMap = null;
  }

  protected synchronized void clearFiles() {
    // The cached map is kept, so its entries are written back by the next put.
    myStorage.delete();
  }

  @Override
  public void dispose() {
    closeMap();
  }
}
