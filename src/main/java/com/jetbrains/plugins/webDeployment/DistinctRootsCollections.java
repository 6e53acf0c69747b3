/*
 * Keeps only roots. add rejects an item whose path lies at or below a root already held. When an
 * item is accepted, the held roots below its path are removed. Paths are compared with
 * DeploymentPathUtils.isAncestor, with or without case as chosen. Iteration and size come from the
 * root list, in insertion order.
 */
package com.jetbrains.plugins.webDeployment;

import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;

/**
 * Collections that keep only the topmost of the paths added: a path under one already held is
 * dropped, and adding a folder drops what it holds.
 */
public final class DistinctRootsCollections {
  private DistinctRootsCollections() {
  }

  private abstract static class Base<T> extends AbstractCollection<T> {
    private final List<T> myRoots = new ArrayList<>();
    private final boolean myCaseSensitive;

    protected Base(boolean caseSensitive) {
      myCaseSensitive = caseSensitive;
    }

    @NotNull
    protected abstract String getPath(@NotNull T item);

    @Override
    public boolean add(T item) {
      String path = getPath(item);
      for (T root : myRoots) {
        // An equal path counts as an ancestor, so duplicates are rejected: while /a is held,
        // adding /a or /a/b returns false.
        if (DeploymentPathUtils.isAncestor(getPath(root), path, myCaseSensitive)) return false;
      }
      // While /a/b and /a/c are held, adding /a removes both and leaves only /a.
      myRoots.removeIf(root -> DeploymentPathUtils.isAncestor(path, getPath(root), myCaseSensitive));
      return myRoots.add(item);
    }

    @Override
    public Iterator<T> iterator() {
      return myRoots.iterator();
    }

    @Override
    public int size() {
      return myRoots.size();
    }
  }

  public static class SystemIndependentPaths extends Base<String> {
    public SystemIndependentPaths(boolean caseSensitive) {
      super(caseSensitive);
    }

    @NotNull
    @Override
    protected String getPath(@NotNull String item) {
      return item;
    }
  }

  public static class RemotePaths extends Base<WebServerConfig.RemotePath> {
    public RemotePaths(boolean caseSensitive) {
      super(caseSensitive);
    }

    @NotNull
    @Override
    protected String getPath(@NotNull WebServerConfig.RemotePath item) {
      return item.path;
    }
  }

  public static class FileObjects extends Base<FileObject> {
    public FileObjects(@NotNull FileObject[] files) {
      // Remote file paths are compared case-sensitively, and the given array is cut down to its
      // roots during construction.
      super(true);
      addAll(Arrays.asList(files));
    }

    @NotNull
    @Override
    protected String getPath(@NotNull FileObject item) {
      return item.getName().getPath();
    }
  }
}
