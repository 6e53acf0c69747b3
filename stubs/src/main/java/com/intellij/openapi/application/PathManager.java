// Stand-in for the IDE host: where the settings live (the folder given by -Dconfig.path, else
// one under the user's home).
package com.intellij.openapi.application;

import java.io.File;

public final class PathManager {
  private PathManager() {
  }

  public static String getConfigPath() {
    String path = System.getProperty("config.path");
    return path != null ? path : new File(System.getProperty("user.home"), ".ide-plugins/config").getPath();
  }

  public static File getOptionsFile(String fileName) {
    return new File(new File(getConfigPath(), "options"), fileName + ".xml");
  }
}
