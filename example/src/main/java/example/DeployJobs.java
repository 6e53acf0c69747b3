// The web deployment jobs of the start. Each one first gets the server list, whose licence check the
// host refuses, so from the start each stops there and says so; the launcher among the tests
// (webdeployment.BehindLicenceCheck) registers the server list first and runs the same jobs.
package example;

import com.intellij.credentialStore.Credentials;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ultimate.UltimateVerifier;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentConfigChangeListener;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.actions.UploadFilesAction;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.OldStorageCredentialProvider;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManagerImpl;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;

import javax.swing.SwingUtilities;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.vfs2.FileObject;

/**
 * Holds three jobs and the two helpers serverList and parse, which ConfigJobs and
 * CreateProjectJobs also call.
 */
public final class DeployJobs {
  private DeployJobs() {
  }

  static void register() {
    // the server list as the plug-in descriptor declares it: made on first use, with the host's verifier
    ((ComponentManagerImpl)ApplicationManager.getApplication())
      .register(WebServersConfigManager.class, () -> new WebServersConfigManagerImpl(new UltimateVerifier()));
    Main.register("deploy-upload", DeployJobs::upload);
    Main.register("deploy-servers", DeployJobs::servers);
    Main.register("deploy-credentials", DeployJobs::credentials);
  }

  /** The server list, or null (said) when its licence check refuses. */
  static WebServersConfigManager serverList() {
    // The licence refusal arrives as IllegalStateException, whose message is printed; every caller
    // in these jobs treats null as stop.
    try {
      return WebServersConfigManager.getInstance(null);
    }
    catch (IllegalStateException e) {
      System.out.println("Stopped: " + e.getMessage());
      return null;
    }
  }

  /**
   * deploy-upload PROJECT_DIR [SELECTED...] [host=H] [port=P] [user=U] [password=W] [save=yes|memory|no] [root=SERVER_ROOT]
   * [local=MAPPED_REL] [deploy=DEPLOY_PATH] [exclude=REL,...] [mode=files|changes|remote] [changelist=NAME] [answer=yes|no]
   */
  public static void upload(String[] args) throws Exception {
    // No extra setup; the returned project is dropped.
    upload(args, project -> {});
  }

  /** The upload job; {@code setUp} adds to the project's settings before the action runs. The project, or null when stopped. */
  public static ProjectImpl upload(String[] args, Consumer<ProjectImpl> setUp) throws Exception {
    WebServersConfigManager serverList = serverList();
    if (serverList == null) return null;
    File dir = new File(args[0]).getAbsoluteFile();
    List<String> selection = new ArrayList<>();
    // Everything after the project folder: KEY=VALUE options, with the other words as selected
    // paths relative to it.
    Map<String, String> options = parse(Arrays.copyOfRange(args, 1, args.length), selection);
    ProjectImpl project = Main.openProject(dir);
    // Both per-project services are registered before anything requests them.
    project.register(PublishConfig.class, () -> new PublishConfig(project));
    project.register(DeploymentRevisionTracker.class, () -> new ProjectDeploymentRevisionTracker(project));

    WebServerConfig server = new WebServerConfig(WebServerConfig.getNextId(), options.getOrDefault("name", "loopback"));
    FileTransferConfig transfer = server.getFileTransferConfig();
    transfer.setAccessType(AccessType.SFTP);
    transfer.setHost(options.getOrDefault("host", "127.0.0.1"));
    // port must parse as an int, e.g. port=2222; the default is 22.
    transfer.setPort(Integer.parseInt(options.getOrDefault("port", "22")));
    transfer.setUserName(options.getOrDefault("user", ""));
    transfer.setRootFolder(options.getOrDefault("root", "/"));
    String password = options.getOrDefault("password", "");
    // save=no sets the password on the transfer config instead of calling the credential helper;
    // memory passes true as the helper's last argument, and yes or any other value passes false.
    String save = options.getOrDefault("save", "yes");
    if (save.equals("no")) {
      transfer.setPassword(password);
    }
    else {
      WebDeploymentCredentialHelper.saveCredentials(server, transfer.getUserName(), password, save.equals("memory"));
    }
    // The server joins the list and becomes this project's default, so findDefaultServer below
    // looks it up.
    serverList.addServer(server);
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    publishConfig.setDefaultServerIdAndName(server.getId(), server.getName());
    // local=web maps PROJECT/web, otherwise the project root, to the deploy path, / by default.
    String local = options.containsKey("local") ? project.getBasePath() + "/" + options.get("local") : project.getBasePath();
    publishConfig.setPathMappings(server.getId(), List.of(new DeploymentPathMapping(local, options.getOrDefault("deploy", "/"))));
    List<ExcludedPath> excluded = new ArrayList<>();
    // exclude=a,b adds PROJECT/a and PROJECT/b; empty pieces are skipped.
    for (String path : options.getOrDefault("exclude", "").split(",")) {
      if (!path.isEmpty()) excluded.add(new ExcludedPath(project.getBasePath() + "/" + path));
    }
    publishConfig.setExcludedPaths(server.getId(), excluded);
    // setUp runs after the server, mappings and exclusions are in place and before the action, so
    // it can adjust them.
    setUp.accept(project);
    Messages.setAnswer(options.getOrDefault("answer", "yes").equals("yes") ? 0 : 1);

    // Keys are the data key names; the DataContext below is a plain lookup that returns null for
    // anything not put.
    Map<String, Object> data = new HashMap<>();
    data.put(CommonDataKeys.PROJECT.getName(), project);
    String mode = options.getOrDefault("mode", "files");
    String place = ActionPlaces.PROJECT_VIEW_POPUP;
    RemoteConnection browserConnection = null;
    if (mode.equals("files")) {
      List<VirtualFile> files = new ArrayList<>();
      // Selected paths become files under the project folder; the place stays the project view
      // popup.
      for (String path : selection) files.add(new VirtualFile(new File(dir, path)));
      data.put(CommonDataKeys.VIRTUAL_FILE_ARRAY.getName(), files.toArray(new VirtualFile[0]));
    }
    else if (mode.equals("changes")) {
      List<Change> changes = new ArrayList<>();
      for (String path : selection) {
        // The same current revision serves as both before and after of the change.
        CurrentContentRevision revision = new CurrentContentRevision(new LocalFilePath(new File(dir, path).getPath()));
        changes.add(new Change(revision, revision));
      }
      data.put(VcsDataKeys.CHANGES.getName(), changes.toArray(new Change[0]));
      if (options.containsKey("changelist")) {
        data.put(VcsDataKeys.CHANGE_LISTS.getName(), new ChangeList[]{new ChangeList(options.get("changelist"), changes)});
      }
      place = ActionPlaces.CHANGES_VIEW_POPUP;
    }
    else {
      // the server browser: its own connection to the default server, and the selected server items
      WebServerConfig stored = publishConfig.findDefaultServer();
      PublishUtils.ensureAuthSpecified(stored, project, false);
      // The browser's own connection, released after the action; the selected paths are resolved
      // on its file system.
      browserConnection = RemoteConnectionManager.getInstance().openConnection(
        ConnectionOwnerFactory.createConnectionOwner(project), "Remote Host", stored, FileTransferConfig.Origin.Default, null, null);
      List<FileObject> items = new ArrayList<>();
      for (String path : selection) items.add(browserConnection.getFileSystem().resolveFile(path));
      data.put(WebDeploymentDataKeys.SERVER_TREE.getName(), new ServerTree(project, stored, browserConnection));
      data.put(WebDeploymentDataKeys.REMOTE_ITEMS.getName(), items.toArray(new FileObject[0]));
      data.put(WebDeploymentDataKeys.DEPLOYABLE.getName(), Deployable.create(stored));
      data.put(WebDeploymentDataKeys.REMOTE_CONNECTION.getName(), browserConnection);
      place = "RemoteHostViewPopup";
    }
    DataContext dataContext = data::get;

    UploadFilesAction action = new UploadFilesAction();
    Presentation presentation = new Presentation();
    action.update(new AnActionEvent(dataContext, place, presentation));
    // The action runs only when update leaves it both visible and enabled.
    boolean offered = presentation.isVisible() && presentation.isEnabled();
    System.out.println(offered ? "Action: " + presentation.getText() : "Action not offered");
    if (offered) {
      action.actionPerformed(new AnActionEvent(dataContext, place, presentation));
      // Waits for background tasks, then an empty invokeAndWait lets everything queued on the
      // event thread before it run before the job prints on.
      ProgressManager.getInstance().waitForBackgroundTasks();
      // balloons and messages are shown on the event thread
      SwingUtilities.invokeAndWait(() -> {});
    }
    if (browserConnection != null) browserConnection.release();
    // Only with save=no is the password on the config; the print shows whether it is still set
    // after the upload.
    if (save.equals("no")) {
      System.out.println("Password typed for this session: " +
                         (publishConfig.findDefaultServer().getFileTransferConfig().getPassword() != null ? "kept" : "cleared"));
    }
    return project;
  }

  /** Splits KEY=VALUE options from the other arguments. */
  static Map<String, String> parse(String[] args, List<String> others) {
    // Splits at the first '=': a=b=c gives a -> b=c; "=x" (eq 0) and words without '=' go to
    // others, and a repeated key keeps its last value.
    Map<String, String> options = new HashMap<>();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      if (eq > 0) options.put(arg.substring(0, eq), arg.substring(eq + 1));
      else others.add(arg);
    }
    return options;
  }

  /**
   * deploy-servers NAME[:in-place]... : loads a server list state with servers without ids, then adds one server.
   */
  public static void servers(String[] args) {
    WebServersConfigManager serverList = serverList();
    if (serverList == null) return;
    // Servers are built with null ids; the printout after loadState shows what ids they end up
    // with.
    WebServersConfigManagerImpl.State state = new WebServersConfigManagerImpl.State();
    for (String arg : args) {
      // ":in-place" is removed from the name and, when it ends the argument, sets in-place access,
      // e.g. docs:in-place.
      WebServerConfig server = new WebServerConfig(null, arg.replace(":in-place", ""));
      if (arg.endsWith(":in-place")) server.getFileTransferConfig().setAccessType(AccessType.IN_PLACE);
      state.servers.add(server);
    }
    WebServersConfigManagerImpl impl = (WebServersConfigManagerImpl)serverList;
    impl.loadState(state);
    for (WebServerConfig server : impl.getServers(false)) {
      System.out.println("Server: " + server.getName() + " id=" + server.getId() + (server.needsTransfer() ? "" : " (in place)"));
    }
    List<String> remote = new ArrayList<>();
    // Names from getServers(true), printed as the servers that need transfer, beside the full list
    // from getServers(false).
    for (WebServerConfig server : impl.getServers(true)) remote.add(server.getName());
    System.out.println("Servers that need transfer: " + remote);
    // Subscribed before addServer, so a change notice from the add prints the listener line.
    ApplicationManager.getApplication().getMessageBus().connect().subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG, new DeploymentConfigChangeListener() {
      @Override
      public void deploymentConfigChanged() {
        System.out.println("Listener: deployment configuration changed");
      }

      @Override
      public void optionsChanged() {
      }

      @Override
      public void excludedPathsChanged() {
      }
    });
    impl.addServer(new WebServerConfig(WebServerConfig.getNextId(), "added"));
    System.out.println("Servers after adding one: " + impl.getServers(false).size());
    System.out.println("Export files: " + Arrays.toString(impl.getExportFiles()) + " (" + impl.getPresentableName() + ")");
  }

  /**
   * deploy-credentials user=USER password=PASSWORD [memory=yes] : saves and reads back a server's credentials, copies them to another
   * server, and migrates a third server's credentials from its old settings.
   */
  public static void credentials(String[] args) {
    WebServersConfigManager serverList = serverList();
    if (serverList == null) return;
    Map<String, String> options = parse(args, new ArrayList<>());
    String user = options.getOrDefault("user", "");
    String password = options.getOrDefault("password", "");
    boolean memoryOnly = options.getOrDefault("memory", "no").equals("yes");
    // Three servers: first gets credentials through the helper, second only by copying, old only
    // in its transfer settings, which the sync below migrates.
    WebServerConfig first = new WebServerConfig(WebServerConfig.getNextId(), "first");
    WebServerConfig second = new WebServerConfig(WebServerConfig.getNextId(), "second");
    WebServerConfig old = new WebServerConfig(WebServerConfig.getNextId(), "old");
    old.getFileTransferConfig().setUserName(user);
    old.getFileTransferConfig().setPassword(password);
    // All three are in the server list before any credential call.
    serverList.setServers(List.of(first, second, old));

    WebDeploymentCredentialHelper.saveCredentials(first, user, password, memoryOnly);
    // Prints the password as patchCredentialsBeforeSaving turns it, without reading any store.
    System.out.println("Stored password: \"" + WebDeploymentCredentialHelper.patchCredentialsBeforeSaving(new Credentials(user, password))
      .getPasswordAsString() + "\"");
    // Reads first's credentials back with the memory flag they were saved with, together with the
    // memory-only status the helper reports.
    kotlin.Pair<Credentials, Boolean> read = WebDeploymentCredentialHelper.getCredentialsAndMemoryOnlyStatus(first, memoryOnly);
    System.out.println("first: " + describe(read.getFirst()) + ", memory only: " + read.getSecond());
    WebDeploymentCredentialHelper.copyServerCredentials(first, second);
    System.out.println("second (copied): " + describe(WebDeploymentCredentialHelper.getCredentials(second, false)));
    // Syncs old's credentials from its server settings, then reads them back like the others.
    WebDeploymentCredentialHelper.syncWithPasswordSafe(List.of(old), OldStorageCredentialProvider.FROM_SERVER_SETTINGS);
    System.out.println("old (migrated): " + describe(WebDeploymentCredentialHelper.getCredentials(old, false)));
  }

  private static String describe(Credentials credentials) {
    // Null credentials and a null password both print "none", unquoted, so an empty password,
    // shown as "", stays distinct from no password.
    if (credentials == null) return "none";
    String password = credentials.getPasswordAsString();
    return "user=" + credentials.getUserName() + " password=" + (password == null ? "none" : "\"" + password + "\"");
  }
}
