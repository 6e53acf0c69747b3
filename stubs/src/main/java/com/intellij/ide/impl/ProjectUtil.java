// Stand-in for the IDE host: closes a project.
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

public final class ProjectUtil {
  private ProjectUtil() {
  }

  public static boolean closeAndDispose(Project project) {
    Disposer.dispose(project);
    return true;
  }
}
