// Stand-in for the IDE host: helpers over virtual files.
package com.intellij.openapi.vfs;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VfsUtilCore {
  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    String a = ancestor.getPath();
    String f = file.getPath();
    if (a.equals(f)) return !strict;
    return f.startsWith(a.endsWith("/") ? a : a + "/");
  }

  /** Keeps only the topmost of the files: a file under another one in the collection is left out. */
  public static class DistinctVFilesRootsCollection extends AbstractCollection<VirtualFile> {
    private final List<VirtualFile> myRoots = new ArrayList<>();

    public DistinctVFilesRootsCollection(VirtualFile[] files) {
      for (VirtualFile file : files) add(file);
    }

    @Override
    public boolean add(VirtualFile file) {
      for (VirtualFile root : myRoots) {
        if (isAncestor(root, file, false)) return false;
      }
      myRoots.removeIf(root -> isAncestor(file, root, true));
      return myRoots.add(file);
    }

    @Override
    public Iterator<VirtualFile> iterator() {
      return myRoots.iterator();
    }

    @Override
    public int size() {
      return myRoots.size();
    }
  }
}
