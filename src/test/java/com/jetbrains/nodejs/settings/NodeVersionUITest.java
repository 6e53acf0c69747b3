/*
 * Tests NodeVersionUI by starting its asynchronous version updates on the Swing thread and
 * recording, in order, what its listener hears and what its panel shows. The update helper records
 * a "started" entry holding the panel text when the update begins, an "updated" entry with the
 * version or null, and finally what the panel shows after the first update arrives. The cases are
 * a real node found on PATH, a missing file, scripts that print two lines or nothing, and a slow
 * answer overtaken by a later request. The scripts are POSIX shell scripts.
 */
package com.jetbrains.nodejs.settings;

import example.NodeJobs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

class NodeVersionUITest {
  @TempDir File myDir;

  @Test
  void showsWhatNodePrints() throws Exception {
    // Takes the first executable "node" on PATH and fails with an AssertionError when there is
    // none, so this test needs node to be installed.
    File node = Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(dir -> new File(dir, "node"))
      .filter(File::canExecute).findFirst().orElseThrow(() -> new AssertionError("no node on PATH"));
    List<String> events = update(node.getPath());
    assertEquals(3, events.size(), events.toString());
    assertEquals("started: Getting...", events.get(0));
    // For example, "updated: v20.1.0".
    assertTrue(events.get(1).matches("updated: v\\d+\\.\\d+\\.\\d+"), events.get(1));
    // The panel must show exactly the version that was reported.
    assertEquals("shows " + events.get(1).substring("updated: ".length()), events.get(2));
  }

  @Test
  void showsNotFoundForNoFileOrOtherThanOneLine() throws Exception {
    assertEquals(List.of("started: Getting...", "updated: null", "shows not found (red)"), update(new File(myDir, "none").getPath()));

    // The file names differ by output length, so the two scripts are "node16" and "node0".
    for (String output : new String[]{"echo v1\necho v2\n", ""}) {
      File script = new File(myDir, "node" + output.length());
      Files.writeString(script.toPath(), "#!/bin/sh\n" + output);
      script.setExecutable(true);
      assertEquals(List.of("started: Getting...", "updated: null", "shows not found (red)"), update(script.getPath()));
    }
  }

  @Test
  void anOvertakenAnswerIsNotShown() throws Exception {
    File slow = new File(myDir, "slow");
    Files.writeString(slow.toPath(), "#!/bin/sh\nsleep 1\necho v1\n");
    slow.setExecutable(true);
    // The slow script answers after about one second, while the missing path answers at once and
    // releases the latch.
    List<String> events = update(slow.getPath(), new File(myDir, "none").getPath());
    // Waits long enough for the slow answer to arrive. The list is still live, so the assertion
    // would see a late "updated" entry if one were added.
    Thread.sleep(3000);
    assertEquals(List.of("started: Getting...", "started: Getting...", "updated: null", "shows not found (red)"), events);
  }

  /** Runs the panel's updates as the settings page does; returns what the listener heard and what the panel shows then. */
  private static List<String> update(String... paths) throws Exception {
    List<String> events = new CopyOnWriteArrayList<>();
    // Only the first versionUpdated releases the latch; later updates still add entries to the
    // same list.
    CountDownLatch updated = new CountDownLatch(1);
    AtomicReference<Container> panel = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      NodeVersionUI versionUI = new NodeVersionUI();
      panel.set((Container)versionUI.getComponent());
      versionUI.addListener(new NodeVersionListener() {
        @Override
        public void versionUpdatingStarted() {
          // Records the panel text at the moment the update starts, which is the "Getting..."
          // shown while waiting.
          events.add("started: " + NodeJobs.shownText(panel.get()));
        }

        @Override
        public void versionUpdated(String version) {
          events.add("updated: " + version);
          updated.countDown();
        }
      });
      for (String path : paths) {
        versionUI.asyncUpdateInterpreterVersion(path);
      }
    });
    // Bounds the wait to 30 seconds, so a lost answer fails the test instead of hanging it.
    assertTrue(updated.await(30, TimeUnit.SECONDS));
    // Reads the panel on the Swing thread, after the first answer.
    SwingUtilities.invokeAndWait(() -> events.add("shows " + NodeJobs.shownText(panel.get())));
    return events;
  }
}
