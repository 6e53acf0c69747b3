// The remote change notification job of the start: it runs the upload job with the check mode set,
// makes the project components the host makes on opening a project (the editors and the notifier),
// changes server copies as another user would, opens the files in editors and prints the panel each
// got. Like every web deployment job it stops at the licence check from the start; the launcher among
// the tests (webdeployment.BehindLicenceCheck) runs it behind the check.
package example;

import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTrackerBase;
import com.jetbrains.plugins.webDeployment.actions.UploadFilesAction;
import com.jetbrains.plugins.webDeployment.conflicts.RemoteChangeNotifier;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import com.jetbrains.plugins.webDeployment.ui.PublishOptionsConfigurable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.apache.commons.vfs2.FileObject;

/**
 * Exercises remote change notifications: uploads a project with the check mode and notifications
 * on, then alters server copies through a separate connection. It then opens the files in editors
 * and prints the notification panel each editor shows. Further options add servers to force
 * rechecks, upload again, exclude paths on the settings page, or switch notifications off through
 * the dialog. Between steps, settle flushes the event queue, waits for background tasks and
 * flushes again, so each printout sees the panels the checks produced. Link notifications
 * published on the project's message bus are collected so the switch-off step can follow the first
 * one's link.
 */
public final class NotifyJobs {
  private NotifyJobs() {
  }

  /**
   * The job goes into Main's shared table under the name notify-start.
   */
  static void register() {
    Main.register("notify-start", NotifyJobs::start);
  }

  /** What the host makes when the project opens: the editors, and the notifier, which subscribes as it is made. */
  public static void openComponents(ProjectImpl project) throws Exception {
    project.register(FileEditorManager.class, () -> new FileEditorManager(project));
    // The constructor is looked up by its Project parameter and made accessible, so this works
    // whatever its access level.
    Constructor<RemoteChangeNotifier> constructor = RemoteChangeNotifier.class.getDeclaredConstructor(Project.class);
    constructor.setAccessible(true);
    // registerInstance makes the notifier now rather than on first use, so it exists before any
    // file is opened.
    project.registerInstance(RemoteChangeNotifier.class, constructor.newInstance(project));
  }

  /**
   * notify-start PROJECT_DIR FILE... [deploy-upload options] [check=content|timestamp] [changed=F,...] [deleted=F,...]
   * [large=F,...] [cancel=F,...] [recheck=N] [upload=F,...] [page-exclude=PATH,...] [off=yes] [hold=SECONDS]
   */
  public static void start(String[] args) throws Exception {
    List<String> files = new ArrayList<>();
    // args[0] is the project folder, and the remaining arguments go to DeployJobs.parse together
    // with the list it fills with file names.
    Map<String, String> options = DeployJobs.parse(Arrays.copyOfRange(args, 1, args.length), files);
    // hold is in seconds and defaults to 0. It sets both pauses, the one before switching off and
    // the one inside the dialog.
    int hold = Integer.parseInt(options.getOrDefault("hold", "0"));
    ProjectImpl project = DeployJobs.upload(args, p -> {
      PublishConfig config = PublishConfig.getInstance(p);
      // Any check value other than timestamp, including a misspelt one, selects the content check.
      config.setPromptOnRemoteOverwrite(options.getOrDefault("check", "content").equals("timestamp")
                                        ? PublishConfig.PromptOnRemoteOverwrite.CHECK_TIMESTAMP
                                        : PublishConfig.PromptOnRemoteOverwrite.CHECK_CONTENT);
      config.setNotifyRemoteChanges(true);
      try {
        openComponents(p);
      }
      catch (Exception e) {
        // Checked exceptions from openComponents are rethrown unchecked as IllegalStateException
        // with the original as cause.
        throw new IllegalStateException(e);
      }
    });
    if (project == null) return;
    List<Notification> withLinks = new ArrayList<>();
    // The connection is tied to the project's lifetime. Only notifications that carry a listener
    // are kept, because only those have a link to click later.
    project.getMessageBus().connect(project).subscribe(Notifications.TOPIC, n -> {
      if (n.getListener() != null) withLinks.add(n);
    });
    changeOnServer(project, options);
    // An absent option splits to one empty string, which matches no file name. For each listed
    // file, all background tasks are cancelled right after it opens, before settle waits.
    List<String> cancelled = Arrays.asList(options.getOrDefault("cancel", "").split(","));
    for (String file : files) {
      FileEditorManager.getInstance(project).openFile(new VirtualFile(new File(project.getBasePath(), file)), true);
      if (cancelled.contains(file)) ProgressManager.getInstance().cancelBackgroundTasks();
      // Settling after each file keeps one file's check finished and shown before the next file
      // opens.
      settle();
    }
    printPanels(project, "Opened");
    // recheck=N adds N servers named extra 1 to extra N, settling and printing after each
    // addition.
    for (int i = 1; i <= Integer.parseInt(options.getOrDefault("recheck", "0")); i++) {
      WebServersConfigManager.getInstance().addServer(new WebServerConfig(WebServerConfig.getNextId(), "extra " + i));
      settle();
      printPanels(project, "After server 'extra " + i + "' was added");
    }
    if (options.containsKey("upload")) {
      List<VirtualFile> again = new ArrayList<>();
      for (String file : options.get("upload").split(",")) again.add(new VirtualFile(new File(project.getBasePath(), file)));
      // The data context answers by key name from a two-entry map: the project and the files to
      // upload. Any other key gets null.
      DataContext context = Map.of(CommonDataKeys.PROJECT.getName(), project,
                                   CommonDataKeys.VIRTUAL_FILE_ARRAY.getName(), again.toArray(new VirtualFile[0]))::get;
      new UploadFilesAction().actionPerformed(new AnActionEvent(context, ActionPlaces.PROJECT_VIEW_POPUP, new Presentation()));
      settle();
      // the checks the upload asked for start once it has ended
      settle();
      printPanels(project, "Uploaded again");
    }
    if (options.containsKey("page-exclude")) {
      // The first element of the default server's id-and-name pair is its id.
      ConfigJobs.excludeOnServer(project, PublishConfig.getInstance(project).getDefaultServerIdAndName().first,
                                 Arrays.asList(options.get("page-exclude").split(",")));
      settle();
      printPanels(project, "Excluded on the settings page");
    }
    // Multiplying by 1000L does the arithmetic in long, so hold=3 sleeps 3000 ms; with the default
    // 0 there is no pause.
    Thread.sleep(hold * 1000L);
    if (options.getOrDefault("off", "no").equals("yes")) {
      // The first collected link notification is used; without one, turnNotificationsOff opens the
      // settings page directly.
      turnNotificationsOff(project, withLinks.isEmpty() ? null : withLinks.get(0), hold);
      printPanels(project, "Notifications turned off");
    }
  }

  /** Changes, deletes or enlarges server copies through a connection of its own, as another user would. */
  private static void changeOnServer(ProjectImpl project, Map<String, String> options) throws Exception {
    PublishConfig config = PublishConfig.getInstance(project);
    WebServerConfig server = config.findDefaultServer();
    RemoteConnection connection = null;
    // The connection is opened only at the first non-empty file name. Without changed, deleted or
    // large options, none is made and none released.
    for (String kind : List.of("changed", "deleted", "large")) {
      for (String file : options.getOrDefault(kind, "").split(",")) {
        if (file.isEmpty()) continue;
        if (connection == null) {
          connection = RemoteConnectionManager.getInstance().openConnection(
            ConnectionOwnerFactory.createConnectionOwner(project), "Another user", server, FileTransferConfig.Origin.Default, null, null);
        }
        File local = new File(project.getBasePath(), file);
        // The remote path is the second element of the nearest mapping found for the local path on
        // the default server.
        FileObject remote = server.findFile(connection.getFileSystem(),
                                            config.getNearestMappingForLocal(local.getPath(), true, true, false, server).getSecond());
        if (kind.equals("deleted")) {
          remote.delete();
        }
        else {
          try (OutputStream out = remote.getContent().getOutputStream()) {
            // The changed kind appends one line to the local text. The large kind writes
            // MAX_FILE_SIZE + 1 zero bytes, one byte over the limit. Try-with-resources closes the
            // stream before the name is printed.
            out.write(kind.equals("changed") ? (Files.readString(local.toPath()) + "changed on the server\n").getBytes()
                                             : new byte[DeploymentRevisionTrackerBase.MAX_FILE_SIZE + 1]);
          }
        }
        System.out.println("On the server, " + kind + ": " + remote.getName().getPath());
      }
    }
    if (connection != null) connection.release();
  }

  /** Opens the publish options page (from the warning's link when there is one), unticks the notifications and presses OK. */
  private static void turnNotificationsOff(ProjectImpl project, Notification warning, int hold) throws Exception {
    // The dialog is opened with invokeLater so this thread is free to poll for it, even if opening
    // it does not return until it closes.
    SwingUtilities.invokeLater(() -> {
      if (warning != null) {
        System.out.println("Clicking the link of: " + warning);
        warning.getListener().hyperlinkUpdate(warning, new HyperlinkEvent(warning, HyperlinkEvent.EventType.ACTIVATED, null, "configure"));
      }
      else {
        ShowSettingsUtil.getInstance().editConfigurable(project, new PublishOptionsConfigurable(project));
      }
    });
    AtomicReference<JDialog> dialog = new AtomicReference<>();
    // Polls every 50 ms with no time limit. If several dialogs are showing, the last one in
    // Window.getWindows order is taken.
    while (dialog.get() == null) {
      Thread.sleep(50);
      SwingUtilities.invokeAndWait(() -> {
        for (Window window : Window.getWindows()) {
          if (window instanceof JDialog && window.isShowing()) dialog.set((JDialog)window);
        }
      });
    }
    // Every button labelled with that text is clicked, which toggles the check box. The hold pause
    // keeps the unticked box on screen before OK is pressed.
    SwingUtilities.invokeAndWait(() -> press(dialog.get(), "Notify about remote changes"));
    Thread.sleep(hold * 1000L);
    SwingUtilities.invokeAndWait(() -> press(dialog.get(), "OK"));
    settle();
  }

  /**
   * A matching button is clicked and not searched further; other containers are searched
   * recursively, so every match is clicked, not only the first.
   */
  private static void press(Container container, String text) {
    for (Component component : container.getComponents()) {
      if (component instanceof AbstractButton && text.equals(((AbstractButton)component).getText())) {
        ((AbstractButton)component).doClick();
      }
      else if (component instanceof Container) {
        press((Container)component, text);
      }
    }
  }

  /** Waits until the checks started so far have ended and shown their panels. */
  public static void settle() throws Exception {
    // The first empty task flushes work already queued on the event thread so it can start its
    // background tasks. The second flush lets panels posted when those tasks end be added before
    // anything reads them.
    SwingUtilities.invokeAndWait(() -> {});
    ProgressManager.getInstance().waitForBackgroundTasks();
    SwingUtilities.invokeAndWait(() -> {});
  }

  /** The text of the panel on top of the file's editor, or null. */
  public static String panel(Project project, VirtualFile file) {
    FileEditorManager manager = FileEditorManager.getInstance(project);
    // The first EditorNotificationPanel found among the top components of any of the file's
    // editors wins. A file with no open editor gives null.
    for (FileEditor editor : manager.getAllEditors(file)) {
      for (Component component : manager.getTopComponents(editor)) {
        if (component instanceof EditorNotificationPanel) return ((EditorNotificationPanel)component).getText();
      }
    }
    return null;
  }

  private static void printPanels(Project project, String when) {
    System.out.println(when + ":");
    // One line is printed per open file, in the order the editor manager returns them.
    for (VirtualFile file : FileEditorManager.getInstance(project).getOpenFiles()) {
      String panel = panel(project, file);
      System.out.println("  " + file.getName() + ": " + (panel == null ? "no panel" : panel));
    }
  }
}
