/*
 * Runs the new web project job against a loopback SSH server that is started once for the class
 * and closed after all its tests. A good remote folder is downloaded into the local folder, and
 * the project opens there with a default server on the loopback port and a mapping from its base
 * path to the remote folder. A missing remote folder gives no project, a printed message, no local
 * folder and no new server.
 */
package createproject;

import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManagerImpl;
import example.CreateProjectJobs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.LoopbackSshServer;
import webdeployment.BehindLicenceCheck;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The welcome screen's new web project action and its wizard, against the loopback SSH server behind the licence check. */
class CreateProjectTest {
  private static LoopbackSshServer ourServer;
  private static WebServersConfigManagerImpl ourServerList;
  /**
   * Each test gets its own temp folder.
   */
  @TempDir Path myDir;

  @BeforeAll
  static void start() throws Exception {
    ourServer = new LoopbackSshServer(0, "user", "secret");
    // install returns the server list, which a later test uses to check that a failed run adds no
    // server.
    ourServerList = BehindLicenceCheck.install();
  }

  @AfterAll
  static void stop() throws Exception {
    ourServer.close();
  }

  /**
   * Runs the job with System.out swapped for a buffer. The finally restores the real stream,
   * appends the output to printed and echoes it so it still shows in the test log. Returns the
   * opened project, or null when the job gives none.
   */
  private Project create(File local, String remote, StringBuilder printed) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      // Arguments are the local folder and the remote folder, then key=value connection settings.
      return CreateProjectJobs.createProject(new String[]{local.getPath(), remote, "host=127.0.0.1", "port=" + ourServer.getPort(),
        "user=user", "password=secret"});
    }
    finally {
      System.setOut(out);
      printed.append(buffer);
      out.print(buffer);
    }
  }

  @Test
  void wizardDownloadsTheFolderAndOpensTheProjectWithServerAndMapping() throws Exception {
    Path site = myDir.resolve("server/site");
    Files.createDirectories(site.resolve("css"));
    Files.writeString(site.resolve("index.html"), "<h1>hi</h1>");
    Files.writeString(site.resolve("css/a.css"), "body{}");
    File local = myDir.resolve("local").toFile();

    Project project = create(local, site.toString(), new StringBuilder());

    assertEquals("<h1>hi</h1>", Files.readString(local.toPath().resolve("index.html")));
    assertEquals("body{}", Files.readString(local.toPath().resolve("css/a.css")));
    // The base path uses / separators on every platform.
    assertEquals(local.getPath().replace(File.separatorChar, '/'), project.getBasePath());
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    WebServerConfig server = publishConfig.findDefaultServer();
    assertEquals(ourServer.getPort(), server.getFileTransferConfig().getPort());
    // The nearest mapping for the base path points at the remote site folder.
    assertEquals(site.toString(), publishConfig.getNearestMappingForLocal(project.getBasePath(), true, true, false, server).second.path);
  }

  @Test
  void actionIsShownOnlyWithAProjectOpenProcessorAndNotOnPython() {
    // With no options the action is visible and enabled; with processor=no or prefix=Python it is
    // neither.
    Presentation shown = CreateProjectJobs.showAction(new String[0]);
    assertTrue(shown.isVisible() && shown.isEnabled());
    Presentation noProcessor = CreateProjectJobs.showAction(new String[]{"processor=no"});
    assertFalse(noProcessor.isVisible() || noProcessor.isEnabled());
    Presentation python = CreateProjectJobs.showAction(new String[]{"prefix=Python"});
    assertFalse(python.isVisible() || python.isEnabled());
  }

  @Test
  void remoteFolderThatDoesNotExistIsRefusedAndNothingIsWritten() throws Exception {
    // The server count is taken before the run and compared after it.
    int servers = ourServerList.getServers(false).size();
    File local = myDir.resolve("local").toFile();
    StringBuilder printed = new StringBuilder();

    assertNull(create(local, myDir.resolve("missing").toString(), printed));

    assertTrue(printed.toString().contains("missing does not exist on 127.0.0.1"), printed.toString());
    assertFalse(local.exists());
    assertEquals(servers, ourServerList.getServers(false).size());
  }
}
