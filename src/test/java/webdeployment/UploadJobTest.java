/*
 * Runs the upload job of DeployJobs against an in-process SSH server and checks both the printed
 * output and the files that arrive under the temporary server folder. project() builds a small
 * project tree for each test. upload() puts the connection settings and the /site deployment path
 * ahead of the test's own arguments. The host= test shows that a later argument replaces an
 * earlier one. The server and the licence check are set up once for the class, and the server is
 * closed after all tests.
 */
package webdeployment;

import com.intellij.ultimate.UltimateVerifier;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManagerImpl;
import example.DeployJobs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.LoopbackSshServer;
import testsupport.Printed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs a, b and e: the upload action over SFTP against the loopback server, behind the licence check. */
class UploadJobTest {
  private static LoopbackSshServer ourServer;
  @TempDir Path myDir;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the server pick a free port, which getPort reads back for each upload.
    ourServer = new LoopbackSshServer(0, "user", "secret");
    BehindLicenceCheck.install();
  }

  @AfterAll
  static void stop() throws Exception {
    ourServer.close();
  }

  private File project() throws Exception {
    File project = myDir.resolve("project").toFile();
    // The tree holds index.html, two scripts under src, and secret/key.txt, which tests exclude or
    // leave unselected.
    write(new File(project, "index.html"), "<h1>hi</h1>");
    write(new File(project, "src/a.js"), "a");
    write(new File(project, "src/lib/b.js"), "b");
    write(new File(project, "secret/key.txt"), "k");
    return project;
  }

  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  private String server() {
    return myDir.resolve("server").toString();
  }

  /** Runs the start's deploy-upload subcommand and returns what it printed. */
  private String upload(File project, String... args) throws Exception {
    List<String> all = new ArrayList<>(List.of(project.getPath(), "host=127.0.0.1", "port=" + ourServer.getPort(), "user=user",
                                               "root=" + server(), "deploy=/site"));
    all.addAll(List.of(args));
    return Printed.run(DeployJobs::upload, all.toArray(new String[0]));
  }

  @Test
  void licenceCheckRefusesTheServerList() {
    // A manager built with a plain UltimateVerifier is refused with IllegalStateException. The
    // other tests get their manager from BehindLicenceCheck.install() instead.
    assertThrows(IllegalStateException.class, () -> new WebServersConfigManagerImpl(new UltimateVerifier()));
  }

  @Test
  void uploadsSelectedFilesAndFoldersOnceAndLeavesExcludedOut() throws Exception {
    // Secret is both selected and excluded. The check that site/secret does not exist shows that
    // exclusion wins over selection.
    String output = upload(project(), "password=secret", "exclude=secret", "index.html", "src", "src/a.js", "secret");
    assertTrue(output.contains("Action: Upload to loopback"), output);
    // The first connection asks whether to accept the host key, shown as a dialog line in the
    // output.
    assertTrue(output.contains("[dialog Upload to loopback] The authenticity of host"), output);
    assertTrue(output.contains("Upload to loopback completed: 5 items transferred"), output);
    assertTrue(output.contains("[balloon File Transfer] INFORMATION"), output);
    // Log lines carry a bracketed timestamp that changes on every run, so the line is matched by
    // pattern.
    assertTrue(output.matches("(?s).*\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] Uploaded '.*/src/lib/b.js' to '.*/site/src/lib/b.js'.*"), output);
    assertEquals("b", Files.readString(Path.of(server(), "site/src/lib/b.js")));
    assertEquals("<h1>hi</h1>", Files.readString(Path.of(server(), "site/index.html")));
    assertFalse(Files.exists(Path.of(server(), "site/secret")));
  }

  @Test
  void selectionOutsideEveryMappingIsNotOffered() throws Exception {
    // local=src maps only the src folder, so index.html lies outside every mapping. The action is
    // not offered and no server folder is created.
    String output = upload(project(), "password=secret", "local=src", "index.html");
    assertTrue(output.contains("Action not offered"), output);
    assertFalse(Files.exists(Path.of(server())));
  }

  @Test
  void uploadsAWholeChangelist() throws Exception {
    // With mode=changes the named files make up changelist Default. Exactly those 2 go up, and
    // src/lib is not sent.
    String output = upload(project(), "password=secret", "mode=changes", "changelist=Default", "src/a.js", "index.html");
    assertTrue(output.contains("Upload changelist 'Default' to loopback completed: 2 items transferred"), output);
    assertEquals("a", Files.readString(Path.of(server(), "site/src/a.js")));
    assertFalse(Files.exists(Path.of(server(), "site/src/lib")));
  }

  @Test
  void reuploadsTheLocalFilesMappedToRemoteItems() throws Exception {
    File project = project();
    // A stale copy on the server must be overwritten from the local file it maps to.
    write(new File(server(), "site/src/a.js"), "old");
    // mode=remote selects server paths, and Upload Here sends the local files mapped to them.
    // index.html is outside the selection and never arrives.
    String output = upload(project, "password=secret", "mode=remote", server() + "/site/src", server() + "/site/src/a.js");
    assertTrue(output.contains("Action: Upload Here"), output);
    assertTrue(output.contains("completed: 4 items transferred"), output);
    assertEquals("a", Files.readString(Path.of(server(), "site/src/a.js")));
    assertFalse(Files.exists(Path.of(server(), "site/index.html")));
  }

  @Test
  void invalidSettingsStopTheUploadBeforeLogin() throws Exception {
    // An empty host fails validation, so no host-key dialog appears and nothing reaches the
    // server.
    String output = upload(project(), "password=secret", "host=", "index.html");
    assertTrue(output.contains("] Upload to loopback failed: SFTP host is empty"), output);
    assertTrue(output.contains("[balloon File Transfer] ERROR: Upload to loopback failed: SFTP host is empty"), output);
    assertFalse(output.contains("[dialog"), output);
    assertFalse(Files.exists(Path.of(server())));
  }

  @Test
  void wrongPasswordFailsTheLoginAndAnUnsavedOneIsCleared() throws Exception {
    // save=no keeps the typed password for this session only, and after the auth failure the
    // output reports it cleared.
    String output = upload(project(), "password=wrong", "save=no", "index.html");
    assertTrue(output.contains("Upload to loopback failed: could not connect to SFTP server"), output);
    assertTrue(output.contains("(Auth fail"), output);
    assertTrue(output.contains("Password typed for this session: cleared"), output);
    assertFalse(Files.exists(Path.of(server())));
  }

  @Test
  void refusedHostKeyStopsTheLogin() throws Exception {
    // answer=no picks the second button of the Yes/No host-key question, and the login is rejected
    // before any upload.
    String output = upload(project(), "password=secret", "answer=no", "index.html");
    assertTrue(output.contains("(Yes/No) -> second button"), output);
    assertTrue(output.contains("reject HostKey"), output);
    assertFalse(Files.exists(Path.of(server())));
  }
}
