/*
 * Runs the notify-start subcommand end to end and checks what it prints. Each test calls run,
 * which writes five small project files, a.txt to e.txt, into the per-test temp folder. It then
 * passes the project path, the loopback server's address and login, a server root in the same temp
 * folder and the deploy path /site, followed by the test's own arguments. The server and the
 * licence check are set up once for the class, and the server is closed after all tests.
 */
package remotechanges;

import example.NotifyJobs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.LoopbackSshServer;
import testsupport.Printed;
import webdeployment.BehindLicenceCheck;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs a, b and c: the notify-start subcommand over SFTP against the loopback server, behind the licence check. */
class NotifyJobTest {
  /**
   * Started before any test, so run can read its port when building the arguments.
   */
  private static LoopbackSshServer ourServer;
  @TempDir Path myDir;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the server pick a free port, which getPort reads back.
    ourServer = new LoopbackSshServer(0, "user", "secret");
    BehindLicenceCheck.install();
  }

  @AfterAll
  static void stop() throws Exception {
    ourServer.close();
  }

  private String run(int port, String... args) throws Exception {
    Path project = myDir.resolve("project");
    Files.createDirectories(project);
    for (String name : List.of("a", "b", "c", "d", "e")) Files.writeString(project.resolve(name + ".txt"), "file " + name + "\n");
    List<String> all = new ArrayList<>(List.of(project.toString(), "host=127.0.0.1", "port=" + port, "user=user", "password=secret",
                                               "root=" + myDir.resolve("server"), "deploy=/site"));
    // The test's own arguments follow the fixed ones.
    all.addAll(List.of(args));
    return Printed.run(NotifyJobs::start, all.toArray(new String[0]));
  }

  @Test
  void panelsForChangedDeletedLargeEqualAndCancelledFilesGoOnUploadExclusionAndWhenNotificationsAreTurnedOff() throws Exception {
    // The same panels are expected whichever way files are compared.
    for (String check : List.of("content", "timestamp")) {
      String output = run(ourServer.getPort(), "a.txt", "b.txt", "c.txt", "d.txt", "e.txt", "check=" + check, "changed=a.txt",
                          "deleted=b.txt", "large=c.txt", "cancel=e.txt", "upload=a.txt",
                          "page-exclude=" + myDir.resolve("server/site/b.txt"), "off=yes");
      assertTrue(output.contains("Opened:\n" +
                                 "  a.txt: The file was changed on server 'loopback'\n" +
                                 "  b.txt: The file was deleted on server 'loopback'\n" +
                                 "  c.txt: The file on server 'loopback' is larger than 1048576 bytes and is not compared\n" +
                                 "  d.txt: no panel\n" +
                                 "  e.txt: The check of the file on server 'loopback' was cancelled\n"), output);
      assertTrue(output.contains("Uploaded again:\n  a.txt: no panel\n  b.txt: The file was deleted"), output);
      assertTrue(output.contains("Excluded on the settings page:\n  a.txt: no panel\n  b.txt: no panel\n  c.txt: The file on server"), output);
      assertTrue(output.contains("Notifications turned off:\n  a.txt: no panel\n  b.txt: no panel\n  c.txt: no panel\n"), output);
      assertFalse(output.contains("failed"), output);
    }
  }

  @Test
  void unreachableServerPrintsEachFailureShowsOneBalloonAndWarnsAfterTenWithALinkToTheOptions() throws Exception {
    int closed;
    // Opening and closing a socket on port 0 yields a port that was just free, so connecting to it
    // is expected to fail.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    String output = run(closed, "a.txt", "d.txt", "recheck=4", "off=yes");
    // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
    // number of matches.
    assertEquals(10, output.split("\\] Loading remote file '[^']*' failed", -1).length - 1, output);
    assertEquals(1, output.split("balloon Remote files merging\\] ERROR", -1).length - 1, output);
    String warning = "WARNING: Checks of server 'loopback' keep failing";
    assertEquals(1, output.split("\n\\[balloon File Transfer] " + warning, -1).length - 1, output);
    assertTrue(output.contains("Clicking the link of: [balloon File Transfer] " + warning), output);
    assertTrue(output.contains("Settings page opened: Deployment Options\nNotifications turned off:"), output);
  }
}
