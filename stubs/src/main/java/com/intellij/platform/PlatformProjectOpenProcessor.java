// Stand-in for the IDE host: opens a folder as a project. The host registers it (the start in the
// application registry) with the way it opens a project on a folder.
package com.intellij.platform;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.function.Function;

public class PlatformProjectOpenProcessor {
  private final Function<File, Project> myOpener;

  public PlatformProjectOpenProcessor(Function<File, Project> opener) {
    myOpener = opener;
  }

  public static PlatformProjectOpenProcessor getInstanceIfItExists() {
    return ApplicationManager.getApplication().getComponent(PlatformProjectOpenProcessor.class);
  }

  public Project doOpenProject(VirtualFile baseDir) {
    return myOpener.apply(new File(baseDir.getPath()));
  }
}
