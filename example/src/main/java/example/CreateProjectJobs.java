// The new web project jobs of the start: the welcome screen's action with its wizard. Creating a
// project needs the server list, whose licence check the host refuses, so from the start it stops
// there; the launcher among the tests (webdeployment.BehindLicenceCheck) runs it behind the check.
package example;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.ui.Messages;
import com.intellij.platform.PlatformProjectOpenProcessor;
import com.jetbrains.plugins.webDeployment.actions.createproject.CreateWebProjectAction;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * ourOpened is the only shared state: the project-open processor sets it, and createProject reads
 * it after the wizard.
 */
public final class CreateProjectJobs {
  /**
   * Written inside the processor's callback; createProject clears it before running the action so
   * a project from an earlier run is not reported.
   */
  private static final AtomicReference<Project> ourOpened = new AtomicReference<>();

  private CreateProjectJobs() {
  }

  static void register() {
    Main.register("create-project", CreateProjectJobs::createProject);
    Main.register("create-project-action", CreateProjectJobs::showAction);
  }

  /** The host's project-open processor: opens a project on the folder with the plug-in's project services. */
  private static void registerProcessor(boolean exists) {
    ((ComponentManagerImpl)ApplicationManager.getApplication()).register(PlatformProjectOpenProcessor.class, () -> !exists ? null :
      new PlatformProjectOpenProcessor(folder -> {
        // Runs when the host opens a folder: a project there with PublishConfig registered,
        // recorded in ourOpened; with exists false the supplier yields null instead of a
        // processor.
        ProjectImpl project = Main.openProject(folder);
        project.register(PublishConfig.class, () -> new PublishConfig(project));
        System.out.println("Project opened on " + project.getBasePath());
        ourOpened.set(project);
        return project;
      }));
  }

  /**
   * create-project LOCAL_DIR REMOTE_FOLDER [host=H] [port=P] [user=U] [password=W] [root=SERVER_ROOT] [list=yes] [answer=yes|no]:
   * with no project open, runs the welcome action, fills its wizard in and presses Finish. With list=yes the server is first
   * put in the server list and picked there, else its SFTP settings are entered. Returns the project opened, or null.
   */
  public static Project createProject(String[] args) throws Exception {
    WebServersConfigManager serverList = DeployJobs.serverList();
    if (serverList == null) return null;
    // Positional words go to a throwaway list; LOCAL_DIR and REMOTE_FOLDER are read from args[0]
    // and args[1] directly.
    Map<String, String> options = DeployJobs.parse(args, new ArrayList<>());
    boolean fromList = options.getOrDefault("list", "no").equals("yes");
    // With list=yes a server named loopback, using the same option defaults as the wizard fields
    // below, joins the server list before the wizard opens.
    if (fromList) {
      WebServerConfig server = new WebServerConfig(WebServerConfig.getNextId(), "loopback");
      FileTransferConfig transfer = server.getFileTransferConfig();
      transfer.setAccessType(AccessType.SFTP);
      transfer.setHost(options.getOrDefault("host", "127.0.0.1"));
      transfer.setPort(Integer.parseInt(options.getOrDefault("port", "22")));
      transfer.setUserName(options.getOrDefault("user", ""));
      transfer.setPassword(options.getOrDefault("password", ""));
      transfer.setRootFolder(options.getOrDefault("root", "/"));
      serverList.addServer(server);
    }
    registerProcessor(true);
    ourOpened.set(null);
    // 0 for answer=yes, the default, 1 for any other value.
    Messages.setAnswer(options.getOrDefault("answer", "yes").equals("yes") ? 0 : 1);
    CreateWebProjectAction action = new CreateWebProjectAction();
    AnActionEvent event = event(new JPanel());
    action.update(event);
    System.out.println("Action " + (event.getPresentation().isVisible() ? "shown" : "hidden"));
    // Queued with invokeLater so this thread is not blocked while the wizard is open, and can wait
    // for it to appear and then drive it.
    SwingUtilities.invokeLater(() -> action.actionPerformed(event));
    NodeJobs.waitFor(() -> NodeJobs.onEdt(() -> wizard() != null));
    JDialog wizard = NodeJobs.onEdt(CreateProjectJobs::wizard);
    boolean finished = NodeJobs.onEdt(() -> {
      JComboBox<?> servers = (JComboBox<?>)NodeJobs.find(wizard, c -> c instanceof JComboBox).get(0);
      // With list=yes the second-to-last entry is chosen, else the last; with three entries that
      // is index 1 or 2.
      servers.setSelectedIndex(fromList ? servers.getItemCount() - 2 : servers.getItemCount() - 1);
      List<Component> fields = NodeJobs.find(wizard, c -> c instanceof JTextField);
      String[] values = {options.getOrDefault("host", "127.0.0.1"), options.getOrDefault("port", "22"), options.getOrDefault("user", ""),
        options.getOrDefault("password", ""), args[1], args[0]};
      // Fields are filled by position: host, port, user, password, remote folder, local folder;
      // with list=yes only the last two, from index 4, are typed.
      for (int i = fromList ? 4 : 0; i < values.length; i++) ((JTextField)fields.get(i)).setText(values[i]);
      System.out.println("The wizard: " + wizard.getTitle() + ", server " + servers.getSelectedItem());
      button(wizard, "Finish").doClick();
      // A wizard still showing after Finish counts as not finished and is cancelled, so the job
      // leaves no dialog open.
      if (!wizard.isShowing()) return true;
      button(wizard, "Cancel").doClick();
      return false;
    });
    File local = new File(args[0]).getAbsoluteFile();
    System.out.println(finished ? "Finished" : "Cancelled; local folder " + (local.exists() ? "exists" : "not created"));
    List<File> files = new ArrayList<>();
    // Paths are printed relative to the local folder, e.g. index.php rather than
    // /tmp/site/index.php.
    NodeJobs.collectFiles(local, files);
    for (File file : files) System.out.println("  " + local.toPath().relativize(file.toPath()));
    // Non-null only if the processor opened a project during this run, since ourOpened was cleared
    // before the action.
    Project project = ourOpened.get();
    if (project != null) {
      PublishConfig publishConfig = PublishConfig.getInstance(project);
      WebServerConfig server = publishConfig.findDefaultServer();
      System.out.println("Default server: " + server + ", " + server.getFileTransferConfig().getHost() + ":" +
                         server.getFileTransferConfig().getPort());
      System.out.println("Mapping: " + project.getBasePath() + " -> " +
                         publishConfig.getNearestMappingForLocal(project.getBasePath(), true, true, false, server).second);
    }
    System.out.println("Servers in the list: " + serverList.getServers(false));
    return project;
  }

  private static AnActionEvent event(Component component) {
    // Answers only the context component key, with the given panel; every other data id gets null.
    DataContext dataContext = dataId -> dataId.equals(PlatformDataKeys.CONTEXT_COMPONENT.getName()) ? component : null;
    return new AnActionEvent(dataContext, "WelcomeScreen", new Presentation());
  }

  private static JDialog wizard() {
    for (Window window : Window.getWindows()) {
      // Matched by exact title among showing dialogs; null while the wizard is not up yet, which
      // waitFor polls for.
      if (window instanceof JDialog && window.isShowing() && "Create New Project from Web Server".equals(((JDialog)window).getTitle())) {
        return (JDialog)window;
      }
    }
    return null;
  }

  private static JButton button(JDialog dialog, String text) {
    return (JButton)NodeJobs.find(dialog, c -> c instanceof JButton && text.equals(((JButton)c).getText())).get(0);
  }

  /**
   * create-project-action [processor=yes|no] [prefix=PLATFORM_PREFIX]: the action's update on the welcome screen, with or without the
   * host's project-open processor and with the platform prefix given. Returns the presentation.
   */
  public static Presentation showAction(String[] args) {
    Map<String, String> options = DeployJobs.parse(args, new ArrayList<>());
    // processor=no registers a supplier that yields null; any other value, or none, registers a
    // real processor.
    registerProcessor(!options.getOrDefault("processor", "yes").equals("no"));
    // The previous prefix is saved and put back after update, or cleared if there was none, so the
    // change does not outlast this job.
    String old = System.getProperty("idea.platform.prefix");
    if (options.containsKey("prefix")) System.setProperty("idea.platform.prefix", options.get("prefix"));
    AnActionEvent event = event(new JPanel());
    new CreateWebProjectAction().update(event);
    if (old == null) System.clearProperty("idea.platform.prefix");
    else System.setProperty("idea.platform.prefix", old);
    Presentation presentation = event.getPresentation();
    System.out.println("Action " + (presentation.isVisible() ? "shown" : "hidden") + " and " +
                       (presentation.isEnabled() ? "enabled" : "disabled"));
    return presentation;
  }
}
