/*
 * Drives the deployment settings page end to end through ConfigJobs subcommands. Printed.run runs
 * each job and returns what it printed, and each test then looks for expected fragments in that
 * text. The temporary directory serves as the project folder, so the expected mappings and
 * excluded paths are built from its path. BehindLicenceCheck.install() is called before each test.
 */
package webdeployment;

import example.ConfigJobs;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.Printed;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs a, b and c: the deployment settings page opened, driven and applied through the start, behind the licence check. */
class SettingsPageTest {
  @TempDir Path myDir;

  @BeforeEach
  void emptyServerList() throws Exception {
    BehindLicenceCheck.install();
  }

  @Test
  void mappingsAndTheDefaultServer() throws Exception {
    String dir = myDir.toString();
    // Arguments are the project folder, two server names, a deployment path and one extra mapping
    // from local web to /site/web. The expected lines below show that both the path and the
    // mapping end up on staging.
    String out = Printed.run(ConfigJobs::mappings, dir, "production", "staging", "deploy=/site", "map=web:/site/web");
    assertTrue(out.contains("Added production: servers [*production*]"), out);
    assertTrue(out.contains("Mappings of the stored staging: [" + dir + " | /]"), out);
    // After apply the page reports nothing left modified. Staging stores the root mapping to /site
    // and the extra web mapping, while production keeps dir -> /.
    assertTrue(out.contains("/web | /site/web]\nOK: applied; modified now: false\n  Stored default server: production\n" +
                            "  production: mappings [" + dir + " -> /], excluded []\n" +
                            "  staging: mappings [" + dir + " -> /site, " + dir + "/web -> /site/web], excluded []"), out);
    // An asterisk marks the default server in the printed list, and the stored default follows it
    // once applied.
    assertTrue(out.contains("Use as Default on staging: servers [production, *staging*], selected staging\n" +
                            "OK: applied; modified now: false\n  Stored default server: staging\n"), out);
    // Use as Default toggles: pressing it again on staging clears the mark, and pressing it once
    // more sets it back.
    assertTrue(out.contains("Use as Default again: servers [production, staging]"), out);
    assertTrue(out.contains("and once more: servers [production, *staging*]"), out);
    // Removing the default server leaves no stored default, and the removed server's mappings and
    // excluded paths read back empty.
    assertTrue(out.contains("Removed the default server: servers [production], selected production\nOK: applied; modified now: false\n" +
                            "  Stored default server: none\n  production: mappings [" + dir + " -> /], excluded []\n" +
                            "Stored for the removed server: mappings [], excluded []"), out);
  }

  @Test
  void excludedPathsCopiedStoredAndDroppedWithTheirServer() throws Exception {
    String dir = myDir.toString();
    String out = Printed.run(ConfigJobs::excluded, dir, "production", "staging", "local=tmp", "remote=/site/logs");
    // Each excluded path prints as path | kind. The local one is resolved under the project
    // folder, and the remote one is kept as given and marked on server.
    String paths = "[" + dir + "/tmp | local, /site/logs | on server]";
    assertTrue(out.contains("Excluded paths of the stored production: " + paths + "\nOK: applied"), out);
    // Copying production yields production (2), which carries the same excluded paths.
    assertTrue(out.contains("Excluded paths of the copy production (2): " + paths), out);
    String stored = "excluded [local " + dir + "/tmp, remote /site/logs]";
    assertTrue(out.contains("  production: mappings [" + dir + " -> /], " + stored + "\n  staging: mappings [" + dir + " -> /], excluded []\n" +
                            "  production (2): mappings [" + dir + " -> /], " + stored), out);
    assertTrue(out.contains("Removed production: servers [staging, production (2)]"), out);
    // endsWith checks that the output closes with the copy still holding its excluded paths after
    // the original was removed. It also checks that the removed server's data reads back empty.
    assertTrue(out.endsWith("  production (2): mappings [" + dir + " -> /], " + stored + "\n" +
                            "Stored for the removed server: mappings [], excluded []\n"), out);
  }

  @Test
  void defaultProjectGetsStubTabsAndStoresNoData() throws Exception {
    // Only the folder is passed here, with no server names or paths.
    String out = Printed.run(ConfigJobs::defaultProject, myDir.toString());
    // The Mappings and Excluded Paths tabs show a notice instead of their data, while the Add,
    // Copy and Remove buttons stay.
    assertTrue(out.contains("Tab Mappings: Mappings belong to a project"), out);
    assertTrue(out.contains("Tab Excluded Paths: Excluded paths belong to a project"), out);
    assertTrue(out.contains("Buttons: [Add, Copy, Remove]"), out);
    assertTrue(out.contains("Added staging: servers [staging]"), out);
    // The added server is stored with no mappings or excluded paths.
    assertTrue(out.contains("  Stored default server: none\n  staging: mappings [], excluded []"), out);
  }
}
