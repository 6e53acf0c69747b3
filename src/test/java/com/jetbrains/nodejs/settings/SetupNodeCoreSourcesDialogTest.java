/*
 * Tests the Node core-sources setup through NodeJobs.configureCoreSources, which returns null on
 * success or a validation message. Each test gets a fresh temp folder, a downloads folder set
 * through the "js.download.dir" property, archives built by tarGz, and a project made of one
 * folder per module. The checks cover which archive entries get unpacked and made read-only, the
 * core library and which modules depend on it, the library mappings, the reset node path, when a
 * download is reused, and how the dialog handles bad locations.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.libraries.scripting.ScriptingLibraryModel;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.nodejs.NodeJSSupportSettings;
import example.NodeJobs;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.LoopbackHttpServer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

class SetupNodeCoreSourcesDialogTest {
  private static final String VERSION = "v20.1.0";
  /**
   * The library name the setup is expected to create for VERSION.
   */
  private static final String LIBRARY = NodeSettingsUtil.getCoreLibraryName(VERSION);

  @TempDir File myDir;
  private File myDownloads;

  @BeforeAll
  static void offline() throws IOException {
    // the dialog's check of its default URL goes through a proxy on a closed local port, so it fails at once
    try (ServerSocket socket = new ServerSocket(0)) {
      System.setProperty("https.proxyHost", "127.0.0.1");
      // Port 0 lets the system pick a free port. The number is kept after the socket closes, so
      // connections to it are refused.
      System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
    }
  }

  @AfterAll
  static void online() {
    // Clearing the proxy keeps it out of any other test classes run in the same JVM.
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
  }

  @BeforeEach
  void downloads() {
    myDownloads = new File(myDir, "downloads");
    // Set before every test, because each test gets its own temp folder. The downloads folder
    // starts out absent.
    System.setProperty("js.download.dir", myDownloads.getPath());
  }

  @Test
  void localArchiveMakesLibraryForChosenModulesAndDropsOldSetup() throws Exception {
    // One top folder, "node-v20". The assertions below show that only the .js files under lib are
    // kept, and notes.txt, src and README are dropped.
    File archive = tarGz("node.tar.gz", "node-v20/lib/fs.js", "node-v20/lib/internal/util.js", "node-v20/lib/notes.txt",
                         "node-v20/src/node.cc", "node-v20/README");
    Project project = project("web", "api");
    File oldNode = new File(myDir, "old-node");
    oldNode.mkdirs();
    NodeJobs.addOldCoreLibrary(project, "v18.0.0");
    NodeJobs.addOldNodePath(project, oldNode);

    assertNull(NodeJobs.configureCoreSources(project, VERSION, archive.getPath(), null, List.of("web")));
    // Running twice checks that a second setup succeeds over files that are already unpacked and
    // read-only.
    assertNull(NodeJobs.configureCoreSources(project, VERSION, archive.getPath(), null, List.of("web")));

    File unpacked = new File(myDownloads, "nodejs-" + VERSION + "-src/unpacked-sources");
    // The top folder is stripped, so "node-v20/lib/fs.js" is unpacked as "lib/fs.js".
    assertEquals(Set.of("lib/fs.js", "lib/internal/util.js"), files(unpacked));
    for (File file : new File[]{new File(unpacked, "lib/fs.js"), new File(unpacked, "lib/internal/util.js")}) {
      assertFalse(Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE), file.getPath());
    }
    ScriptingLibraryModel library = project.getService(JSLibraryManager.class).getLibraryByName(LIBRARY);
    assertEquals(2, library.getSourceFiles().length);

    Module web = module(project, "web");
    Module api = module(project, "api");
    // Only the chosen module "web" gets the library. "api" gets no entries at all, and the content
    // roots of both stay their own folders.
    assertEquals(List.of(LIBRARY), dependencies(web));
    assertEquals(List.of(), dependencies(api));
    assertEquals(List.of(new File(myDir, "project/web").getAbsolutePath()), roots(web));
    assertEquals(List.of(new File(myDir, "project/api").getAbsolutePath()), roots(api));
    JSLibraryMappings mappings = project.getService(JSLibraryMappings.class);
    assertEquals(Set.of(LIBRARY), mappings.getLibraryNames(ModuleRootManager.getInstance(web).getContentRoots()[0]));
    assertEquals(Set.of(), mappings.getLibraryNames(ModuleRootManager.getInstance(api).getContentRoots()[0]));
    assertEquals("", NodeJSSupportSettings.getInstance(project).getNodePath());
  }

  @Test
  void downloadIsFetchedOnceThenReusedButFetchedAgainForAnotherUrlOrLayout() throws Exception {
    File served = new File(myDir, "served");
    served.mkdirs();
    tarGz("served/a.tar.gz", "node-v20/lib/fs.js");
    Files.copy(new File(served, "a.tar.gz").toPath(), new File(served, "b.tar.gz").toPath());
    tarGz("served/flat.tar.gz", "lib/flat.js", "README");
    Project project = project("web");
    try (LoopbackHttpServer server = new LoopbackHttpServer(0, served)) {
      assertNull(NodeJobs.configureCoreSources(project, VERSION, null, server.url("a.tar.gz"), List.of()));
      assertNull(NodeJobs.configureCoreSources(project, VERSION, null, server.url("a.tar.gz"), List.of()));
      // The second call with the same URL reuses the download, so the server saw only one request.
      assertEquals(List.of("GET /a.tar.gz"), server.getRequests());
      assertEquals(1, project.getService(JSLibraryManager.class).getLibraryByName(LIBRARY).getSourceFiles().length);

      assertNull(NodeJobs.configureCoreSources(project, VERSION, null, server.url("b.tar.gz"), List.of()));
      // "b.tar.gz" has the same content under another URL, and it is fetched again.
      assertEquals(List.of("GET /a.tar.gz", "GET /b.tar.gz"), server.getRequests());

      // an archive without one top folder is not reused; its names are taken whole
      assertNull(NodeJobs.configureCoreSources(project, VERSION, null, server.url("flat.tar.gz"), List.of()));
      assertNull(NodeJobs.configureCoreSources(project, VERSION, null, server.url("flat.tar.gz"), List.of()));
      // Two calls for the flat archive gave two requests, so the flat archive is not reused.
      assertEquals(2, server.getRequests().stream().filter("GET /flat.tar.gz"::equals).count());
      // "lib/flat.js" keeps its whole name and README is dropped. The files unpacked earlier are
      // no longer there.
      assertEquals(Set.of("lib/flat.js"), files(new File(myDownloads, "nodejs-" + VERSION + "-src/unpacked-sources")));

      // a failed download configures nothing new
      String other = "v21.0.0";
      // A missing file still returns null with no message, but no library is made for the other
      // version.
      assertNull(NodeJobs.configureCoreSources(project, other, null, server.url("missing.tar.gz"), List.of()));
      assertNull(project.getService(JSLibraryManager.class).getLibraryByName(NodeSettingsUtil.getCoreLibraryName(other)));
    }
  }

  @Test
  void invalidLocationKeepsDialogOpenAndConfiguresNothing() throws Exception {
    Project project = project("web");
    assertEquals("Download URL is empty.", NodeJobs.configureCoreSources(project, VERSION, null, "", List.of()));
    assertEquals("Malformed URL", NodeJobs.configureCoreSources(project, VERSION, null, "not a url", List.of()));
    assertEquals("Path to archive file is incorrect.",
                 NodeJobs.configureCoreSources(project, VERSION, new File(myDir, "none.tar.gz").getPath(), null, List.of()));
    // A folder given as the archive path is rejected with the same message as a missing file.
    assertEquals("Path to archive file is incorrect.", NodeJobs.configureCoreSources(project, VERSION, myDir.getPath(), null, List.of()));
    assertNull(project.getService(JSLibraryManager.class).getLibraryByName(LIBRARY));
    // A failed validation never creates the downloads folder.
    assertFalse(myDownloads.exists());

    // while the default URL is being checked, Configure is off and the location is not valid yet
    AtomicReference<String> message = new AtomicReference<>();
    Action ok = new AbstractAction("Configure") {
      @Override
      public void actionPerformed(ActionEvent e) {
      }
    };
    // The message and the enabled state are joined into one string, so a single assertion checks
    // both.
    SwingUtilities.invokeAndWait(() -> message.set(new NodeSourceArchiveLocationUI(VERSION, ok).validate().message + ", enabled " + ok.isEnabled()));
    assertEquals("URL is checking for availability., enabled false", message.get());
  }

  @Test
  void archiveLayoutDecidesWhatIsUnpacked() throws Exception {
    assertTrue(SetupNodeCoreSourcesDialog.isSingleTopLevelDir(tarGz("one.tar.gz", "top/lib/a.js", "top/README")));
    // An archive with no entries counts as having a single top folder.
    assertTrue(SetupNodeCoreSourcesDialog.isSingleTopLevelDir(tarGz("empty.tar.gz")));
    // A file next to the top folder is enough to make the layout count as not single.
    assertFalse(SetupNodeCoreSourcesDialog.isSingleTopLevelDir(tarGz("two.tar.gz", "top/lib/a.js", "README")));

    File archive = tarGz("escape.tar.gz", "top/lib/a.js", "top/lib/../../../escaped.js", "top/lib/deep/b.js", "top/test/lib/c.js",
                         "top/lib/d.json");
    Project project = project("web");
    assertNull(NodeJobs.configureCoreSources(project, VERSION, archive.getPath(), null, List.of()));
    // Only .js files under the top folder's own lib are kept: "test/lib/c.js" and "d.json" are
    // dropped, and so is the escaping entry.
    assertEquals(Set.of("lib/a.js", "lib/deep/b.js"), files(new File(myDownloads, "nodejs-" + VERSION + "-src/unpacked-sources")));
    // Once "top/" is stripped, "lib/../../../escaped.js" resolved from unpacked-sources would
    // reach the downloads folder, so this checks that nothing landed there.
    assertFalse(new File(myDownloads, "escaped.js").exists());
  }

  private Project project(String... modules) {
    File dir = new File(myDir, "project");
    for (String module : modules) {
      new File(dir, module).mkdirs();
    }
    // Every module folder exists before the project opens, and the tests expect one module per
    // folder, named after it.
    return NodeJobs.openNodeProject(dir);
  }

  private static Module module(Project project, String name) {
    return Stream.of(ModuleManager.getInstance(project).getModules()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
  }

  private static List<String> dependencies(Module module) {
    List<String> result = new ArrayList<>();
    // Callers compare the whole list, so any extra order entry fails the test.
    for (OrderEntry entry : ModuleRootManager.getInstance(module).getOrderEntries()) result.add(entry.getPresentableName());
    return result;
  }

  private static List<String> roots(Module module) {
    List<String> result = new ArrayList<>();
    for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
      VirtualFile file = entry.getFile();
      // Made absolute so the paths compare equal to the File paths used in the expectations.
      result.add(new File(file.getPath()).getAbsolutePath());
    }
    return result;
  }

  private static Set<String> files(File dir) throws IOException {
    try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
      // Returns regular files only, relative to the folder, so empty folders left by unpacking do
      // not count.
      return walk.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString()).collect(Collectors.toCollection(TreeSet::new));
    }
  }

  /** A .tar.gz in the test folder holding the given names, each file holding its own name. */
  private File tarGz(String name, String... entries) throws IOException {
    File file = new File(myDir, name);
    try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(file)))) {
      for (String entry : entries) {
        byte[] content = entry.getBytes(StandardCharsets.UTF_8);
        // Passing true makes the entry keep a leading slash or drive prefix instead of dropping
        // it. The entries here have neither, so each name reaches the archive as written.
        TarArchiveEntry tarEntry = new TarArchiveEntry(entry, true);
        // The size must be set before putArchiveEntry, because the tar header holds it and the
        // write must match it.
        tarEntry.setSize(content.length);
        out.putArchiveEntry(tarEntry);
        out.write(content);
        out.closeArchiveEntry();
      }
    }
    return file;
  }
}
