package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A deployment server: its id, its name and how files reach it.
 */
public class WebServerConfig implements Cloneable {
  /**
   * An absolute, system-independent path on the server.
   */
  public static final class RemotePath {
    @NotNull public final String path;

    public RemotePath(@NotNull String path) {
      this.path = path;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof RemotePath && path.equals(((RemotePath)o).path);
    }

    @Override
    public int hashCode() {
      return path.hashCode();
    }

    @Override
    public String toString() {
      return path;
    }
  }

  @Nullable private String myId;
  @Nullable private String myName;
  @NotNull private FileTransferConfig myFileTransferConfig = new FileTransferConfig();

  public WebServerConfig() {
  }

  public WebServerConfig(@Nullable String id, @Nullable String name) {
    myId = id;
    myName = name;
  }

  @Nullable
  public String getId() {
    return myId;
  }

  public void setId(@Nullable String id) {
    myId = id;
  }

  @Nullable
  public String getName() {
    return myName;
  }

  public void setName(@Nullable String name) {
    myName = name;
  }

  @NotNull
  public FileTransferConfig getFileTransferConfig() {
    return myFileTransferConfig;
  }

  @NotNull
  public AccessType getAccessType() {
    return myFileTransferConfig.getAccessType();
  }

  /**
   * The host's SSH configuration this server logs in with, or null when it has none.
   */
  @Nullable
  public SshConfig findSshConfig(@Nullable Project project) {
    return SshConfigManager.getInstance(project).findConfigByName(myFileTransferConfig.getSshPresentableId());
  }

  /**
   * The file's path on the server, as the user sees it.
   */
  @NotNull
  public String getPresentablePath(@NotNull FileObject file) {
    return getRemotePath(file.getName()).path;
  }

  @NotNull
  public static String getNextId() {
    return UUID.randomUUID().toString();
  }

  /**
   * False for a server that serves the local files in place.
   */
  public boolean needsTransfer() {
    return myFileTransferConfig.getAccessType() != AccessType.IN_PLACE;
  }

  /**
   * Servers reached over SFTP are taken as case sensitive.
   */
  public boolean isCaseSensitive() {
    return true;
  }

  @NotNull
  public RemotePath getRemotePath(@NotNull FileName name) {
    return new RemotePath(name.getPath());
  }

  @NotNull
  public FileObject findFile(@NotNull FileSystem fileSystem, @NotNull RemotePath path) throws FileSystemException {
    return fileSystem.resolveFile(path.path);
  }

  /**
   * A later server with a name already taken gets " (2)", " (3)" and so on added.
   */
  public static void fixDuplicatingNames(@NotNull List<WebServerConfig> servers) {
    Set<String> names = new HashSet<>();
    for (WebServerConfig server : servers) {
      String name = server.getName();
      if (name == null) continue;
      String unique = name;
      for (int i = 2; names.contains(unique); i++) {
        unique = name + " (" + i + ")";
      }
      server.setName(unique);
      names.add(unique);
    }
  }

  @Override
  public WebServerConfig clone() {
    try {
      WebServerConfig result = (WebServerConfig)super.clone();
      result.myFileTransferConfig = myFileTransferConfig.clone();
      return result;
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public String toString() {
    return myName + " (" + myId + ")";
  }
}
