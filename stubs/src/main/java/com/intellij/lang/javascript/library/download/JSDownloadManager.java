// Stand-in for the JavaScript plug-in: where downloaded library sources go. The folder is the
// system property "js.download.dir", else ".js-downloads" in the user's home.
package com.intellij.lang.javascript.library.download;

import java.io.File;

public final class JSDownloadManager {
  private JSDownloadManager() {
  }

  public static File getTargetDir() {
    String dir = System.getProperty("js.download.dir");
    return dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".js-downloads");
  }
}
