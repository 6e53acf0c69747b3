package remotechanges;

import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.conflicts.RemoteChangeNotificationPanelCreator;
import com.jetbrains.plugins.webDeployment.conflicts.RemoteChangeNotifier;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import example.DeployJobs;
import example.NotifyJobs;
import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.LoopbackSshServer;
import webdeployment.BehindLicenceCheck;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.SwingUtilities;

import static com.jetbrains.plugins.webDeployment.config.PublishConfig.PromptOnRemoteOverwrite.*;
import static org.junit.jupiter.api.Assertions.*;

/** The rules the notifications rest on: comparison, base revisions, version stamps, the failure counter. */
class NotifyRulesTest {
  private static LoopbackSshServer ourServer;
  @TempDir Path myDir;

  @BeforeAll
  static void start() throws Exception {
    ourServer = new LoopbackSshServer(0, "user", "secret");
    BehindLicenceCheck.install();
  }

  @AfterAll
  static void stop() throws Exception {
    ourServer.close();
  }

  @Test
  void contentOrTimestampWithinTheAccuracyAndMissingFilesWithAndWithoutABase() throws Exception {
    File file = myDir.resolve("f.txt").toFile();
    Files.writeString(file.toPath(), "abc");
    FileObject source = DeploymentPathUtils.getLocalFile(file.getPath());
    WebServerConfig server = new WebServerConfig("s", "s");
    long accuracy = (long)source.getFileSystem().getLastModTimeAccuracy();
    long time = source.getContent().getLastModifiedTime();
    DeploymentRevisionTracker.Revision same = new DeploymentRevisionTracker.Revision(time - accuracy, "abc".getBytes());
    DeploymentRevisionTracker.Revision other = new DeploymentRevisionTracker.Revision(time - accuracy, "abd".getBytes());
    DeploymentRevisionTracker.Revision older = new DeploymentRevisionTracker.Revision(time - accuracy - 1, "abc".getBytes());
    assertFalse(RemoteChangeNotifier.isFileChanged(source, server, same, CHECK_CONTENT, null));
    assertTrue(RemoteChangeNotifier.isFileChanged(source, server, other, CHECK_CONTENT, null));
    assertFalse(RemoteChangeNotifier.isFileChanged(source, server, other, CHECK_TIMESTAMP, null));
    assertTrue(RemoteChangeNotifier.isFileChanged(source, server, older, CHECK_TIMESTAMP, null));
    assertFalse(RemoteChangeNotifier.isFileChanged(source, server, older, CHECK_CONTENT, null));
    FileObject missing = DeploymentPathUtils.getLocalFile(myDir.resolve("gone.txt").toString());
    assertTrue(RemoteChangeNotifier.isFileChanged(missing, server, same, CHECK_CONTENT, null));
    assertFalse(RemoteChangeNotifier.isFileChanged(missing, server, null, CHECK_CONTENT, null));
    assertTrue(RemoteChangeNotifier.isFileChanged(source, server, null, CHECK_TIMESTAMP, null));
  }

  @Test
  void revisionOnlyWhenEqualNewestPanelWinsAndFailuresCountUntilASuccess() throws Exception {
    Path dir = myDir.resolve("project");
    Path site = myDir.resolve("server/site");
    Files.createDirectories(site);
    Files.createDirectories(dir);
    for (String name : List.of("same", "differs")) Files.writeString(dir.resolve(name + ".txt"), name);
    Files.writeString(site.resolve("same.txt"), "same");
    Files.writeString(site.resolve("differs.txt"), "differs on the server");
    // nothing is uploaded, so no base revision is known
    ProjectImpl project = DeployJobs.upload(new String[]{dir.toString(), "host=127.0.0.1", "port=" + ourServer.getPort(), "user=user",
      "password=secret", "root=" + myDir.resolve("server"), "deploy=/site"}, p -> {
      PublishConfig.getInstance(p).setPromptOnRemoteOverwrite(CHECK_CONTENT);
      PublishConfig.getInstance(p).setNotifyRemoteChanges(true);
      assertDoesNotThrow(() -> NotifyJobs.openComponents(p));
    });
    AtomicInteger errorBalloons = new AtomicInteger();
    project.getMessageBus().connect(project).subscribe(Notifications.TOPIC, (Notification n) -> {
      if (n.toString().contains("Remote files merging")) errorBalloons.incrementAndGet();
    });
    WebServerConfig server = PublishConfig.getInstance(project).findDefaultServer();
    VirtualFile same = new VirtualFile(dir.resolve("same.txt").toFile());
    VirtualFile differs = new VirtualFile(dir.resolve("differs.txt").toFile());
    for (VirtualFile file : List.of(same, differs)) FileEditorManager.getInstance(project).openFile(file, true);
    NotifyJobs.settle();
    DeploymentRevisionTracker tracker = ProjectDeploymentRevisionTracker.getInstance(project);
    assertNull(NotifyJobs.panel(project, same));
    assertArrayEquals("same".getBytes(), tracker.getBaseRevision(same.getPath(), server).content);
    assertEquals("The file was changed on server 'loopback'", NotifyJobs.panel(project, differs));
    assertNull(tracker.getBaseRevision(differs.getPath(), server));

    // a result stamped before a newer check's is dropped; one with the newest stamp is shown
    RemoteChangeNotifier notifier = RemoteChangeNotifier.getInstance(project);
    Method stamp = RemoteChangeNotifier.class.getDeclaredMethod("incAndGetNotificationVersion", VirtualFile.class);
    Method show = RemoteChangeNotifier.class.getDeclaredMethod("updateNotificationForAllEditors", VirtualFile.class,
                                                               RemoteChangeNotificationPanelCreator.class, int.class);
    stamp.setAccessible(true);
    show.setAccessible(true);
    int older = (int)stamp.invoke(notifier, same);
    int newer = (int)stamp.invoke(notifier, same);
    SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> {
      show.invoke(notifier, same, new RemoteChangeNotificationPanelCreator.Delete(same, server, project), newer);
      show.invoke(notifier, same, new RemoteChangeNotificationPanelCreator.Update(same, server, null, null, project), older);
    }));
    assertEquals("The file was deleted on server 'loopback'", NotifyJobs.panel(project, same));

    // turning notifications off forgets the checked files: selecting one again checks it
    PublishConfig config = PublishConfig.getInstance(project);
    config.setNotifyRemoteChanges(false);
    recheck(project);
    assertNull(NotifyJobs.panel(project, differs));
    config.setNotifyRemoteChanges(true);
    FileEditorManager.getInstance(project).openFile(differs, true);
    NotifyJobs.settle();
    assertEquals("The file was changed on server 'loopback'", NotifyJobs.panel(project, differs));

    // only the first failure of a run shows a balloon; a successful check starts a new run
    int port = server.getFileTransferConfig().getPort();
    try (ServerSocket socket = new ServerSocket(0)) {
      server.getFileTransferConfig().setPort(socket.getLocalPort());
    }
    for (int i = 0; i < 2; i++) recheck(project);
    assertEquals(1, errorBalloons.get());
    server.getFileTransferConfig().setPort(port);
    recheck(project);
    assertEquals(1, errorBalloons.get());
    server.getFileTransferConfig().setPort(1);
    recheck(project);
    assertEquals(2, errorBalloons.get());
    Disposer.dispose(project);
  }

  private static void recheck(ProjectImpl project) throws Exception {
    project.getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).optionsChanged();
    NotifyJobs.settle();
  }
}
