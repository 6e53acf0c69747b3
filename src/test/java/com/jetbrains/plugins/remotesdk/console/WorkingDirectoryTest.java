package com.jetbrains.plugins.remotesdk.console;

import com.intellij.remote.RemoteCredentialsHolder;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The terminal starts in the selected folder without its leading slash; "/" or no folder gives the home folder (null). */
class WorkingDirectoryTest {
  @Test
  void folderWithoutLeadingSlashOrHome() {
    RunSshConsoleInFileAction action = new RunSshConsoleInFileAction();
    List<String> dirs = new java.util.ArrayList<>();
    for (String path : Arrays.asList("/var/www", "/", null)) {
      action.remotePath = path == null ? null : new WebServerConfig.RemotePath(path);
      dirs.add(action.getRunner(null, new SshConsoleOptionsProvider(), new RemoteCredentialsHolder()).getCurrentWorkingDir(null));
    }
    assertEquals(Arrays.asList("var/www", null, null), dirs);
  }
}
