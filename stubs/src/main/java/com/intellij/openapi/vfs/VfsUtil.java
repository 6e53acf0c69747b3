// Stand-in for the IDE host: helpers over virtual files.
package com.intellij.openapi.vfs;

import java.util.Collection;

public final class VfsUtil {
  private VfsUtil() {
  }

  public static VirtualFile[] toVirtualFileArray(Collection<? extends VirtualFile> files) {
    return files.toArray(VirtualFile.EMPTY_ARRAY);
  }
}
