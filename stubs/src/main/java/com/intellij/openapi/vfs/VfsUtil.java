// Stand-in for the IDE host: helpers over virtual files.
package com.intellij.openapi.vfs;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;

public final class VfsUtil {
  private VfsUtil() {
  }

  /** The local file of a file: URL, or null. */
  public static VirtualFile findFileByURL(URL url) {
    try {
      File file = new File(url.toURI());
      return file.exists() ? new VirtualFile(file) : null;
    }
    catch (URISyntaxException | IllegalArgumentException e) {
      return null;
    }
  }

  public static VirtualFile[] toVirtualFileArray(Collection<? extends VirtualFile> files) {
    return files.toArray(VirtualFile.EMPTY_ARRAY);
  }
}
