package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.util.Pair;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Paths of local files and server files, and the scans that turn a selection into transfers.
 */
public final class DeploymentPathUtils {
  private DeploymentPathUtils() {
  }

  /**
   * What a scan could not transfer: errors, and the excluded paths it left out.
   */
  public static class ErrorsAndExclusions {
    private final List<String> myErrors = new ArrayList<>();
    private final List<String> myExcluded = new ArrayList<>();

    public void addError(@NotNull String error) {
      myErrors.add(error);
    }

    public void addExcluded(@NotNull String path) {
      myExcluded.add(path);
    }

    public void addAll(@NotNull ErrorsAndExclusions other) {
      myErrors.addAll(other.myErrors);
      myExcluded.addAll(other.myExcluded);
    }

    @NotNull
    public List<String> getErrors() {
      return myErrors;
    }

    @NotNull
    public List<String> getExcluded() {
      return myExcluded;
    }
  }

  @NotNull
  public static String getLocalPath(@NotNull FileName name) {
    return name.getPath();
  }

  public static boolean pathsEqual(@NotNull String path1, @NotNull String path2, boolean caseSensitive) {
    String p1 = trimSlash(path1);
    String p2 = trimSlash(path2);
    return caseSensitive ? p1.equals(p2) : p1.equalsIgnoreCase(p2);
  }

  /**
   * True when the path is the ancestor itself or lies below it.
   */
  public static boolean isAncestor(@NotNull String ancestor, @NotNull String path, boolean caseSensitive) {
    String a = trimSlash(ancestor);
    String p = trimSlash(path);
    if (!caseSensitive) {
      a = a.toLowerCase();
      p = p.toLowerCase();
    }
    return p.equals(a) || p.startsWith(a.endsWith("/") ? a : a + "/");
  }

  /**
   * The path below the ancestor, without a leading slash; empty for the ancestor itself.
   */
  @NotNull
  public static String getRelativePath(@NotNull String ancestor, @NotNull String path) {
    String a = trimSlash(ancestor);
    String p = trimSlash(path);
    if (p.length() <= a.length()) return "";
    return p.substring(a.endsWith("/") ? a.length() : a.length() + 1);
  }

  @NotNull
  public static String join(@NotNull String parent, @NotNull String child) {
    String c = child.startsWith("/") ? child.substring(1) : child;
    if (c.isEmpty()) return trimSlash(parent);
    String p = trimSlash(parent);
    return p.endsWith("/") ? p + c : p + "/" + c;
  }

  /**
   * The local file as a Commons VFS file.
   */
  @Nullable
  public static FileObject getLocalFile(@NotNull String path) throws FileSystemException {
    return VFS.getManager().toFileObject(new File(path));
  }

  @NotNull
  private static String trimSlash(@NotNull String path) {
    return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  /**
   * Refreshes the file and the folders above it, so that cached listings see it.
   */
  public static void refreshRemoteFile(@NotNull FileObject file, @NotNull ExecutionContextBase context) throws FileSystemException {
    for (FileObject f = file; f != null; f = f.getParent()) {
      context.getProgressIndicator().checkCanceled();
      f.refresh();
    }
  }

  /**
   * Adds an upload of the local file, and for a folder of all it holds, to the mapped server paths.
   * Excluded paths are left out and reported.
   */
  public static void processOutgoing(@NotNull File local, @NotNull ExecutionContext context, @NotNull List<TransferOperation> result,
                                     @NotNull ErrorsAndExclusions errors) {
    context.getProgressIndicator().checkCanceled();
    String path = local.getAbsolutePath().replace(File.separatorChar, '/');
    PublishConfig publishConfig = context.getPublishConfig();
    WebServerConfig server = context.getServer();
    if (publishConfig.isExcluded(path, server)) {
      errors.addExcluded(path);
      return;
    }
    Pair<DeploymentPathMapping, WebServerConfig.RemotePath> mapping = publishConfig.getNearestMappingForLocal(path, true, true, false, server);
    if (mapping.first == null) {
      errors.addError(WDBundle.message("transfer.not.mapped", path));
      return;
    }
    if (!local.exists()) {
      errors.addError(WDBundle.message("transfer.not.found", path));
      return;
    }
    result.add(new TransferOperation(local, mapping.second));
    File[] children = local.listFiles();
    if (children != null) {
      Arrays.sort(children);
      for (File child : children) {
        processOutgoing(child, context, result, errors);
      }
    }
  }

  /**
   * Adds uploads of the local files mapped to a remote item: the item's own local counterpart, or
   * else the local folders of the mappings below it.
   */
  @NotNull
  public static ErrorsAndExclusions processIncoming(@NotNull FileObject remote, @NotNull ExecutionContext context,
                                                    @NotNull List<TransferOperation> result) {
    ErrorsAndExclusions errors = new ErrorsAndExclusions();
    PublishConfig publishConfig = context.getPublishConfig();
    Deployable server = Deployable.create(context.getServer());
    Pair<DeploymentPathMapping, String> nearest = publishConfig.getNearestMappingDeploy2Local(remote.getName(), true, server);
    if (nearest.first != null) {
      processOutgoing(new File(nearest.second), context, result, errors);
      return errors;
    }
    Collection<DeploymentPathMapping> children = publishConfig.getChildMappingsDeploy2Local(remote.getName(), server).first;
    for (DeploymentPathMapping child : children) {
      processOutgoing(new File(child.getLocalPath()), context, result, errors);
    }
    if (children.isEmpty()) {
      errors.addError(WDBundle.message("remote.not.mapped", remote.getName().getPath()));
    }
    return errors;
  }
}
