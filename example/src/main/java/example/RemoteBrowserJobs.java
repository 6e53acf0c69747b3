// The remote browser jobs of the start: the server browser's tree for one deployment server, with its
// cut, copy and paste and the SSH terminal action in its data context. Like every web deployment job
// they need the server list, so they run through the launcher behind the licence check.
package example;

import com.intellij.ide.CopyProvider;
import com.intellij.ide.CutProvider;
import com.intellij.ide.PasteProvider;
import com.intellij.ide.PsiCopyPasteManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.jetbrains.plugins.remotesdk.console.RunSshConsoleInFileAction;
import com.jetbrains.plugins.remotesdk.console.SshConsoleOptionsProvider;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;
import org.jetbrains.plugins.terminal.TerminalView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Gathers the remote browser jobs; each builds its own project and server tree through openTree
 * and releases that tree's connection before it returns.
 */
public final class RemoteBrowserJobs {
  private RemoteBrowserJobs() {
  }

  /**
   * Binds each job name to its handler, so the launcher can run it by name.
   */
  static void register() {
    Main.register("remote-move", RemoteBrowserJobs::move);
    Main.register("remote-paste", RemoteBrowserJobs::paste);
    Main.register("remote-terminal", RemoteBrowserJobs::terminal);
  }

  /** The project and the browser's tree on an SFTP server (the project's default) that logs in through an SSH configuration. */
  public static ServerTree openTree(File dir, Map<String, String> options) throws Exception {
    // With no server list the job stops here, and every caller checks for the null tree and
    // returns without output.
    WebServersConfigManager serverList = DeployJobs.serverList();
    if (serverList == null) return null;
    // Puts in place the project services that the tree, the paste and the terminal action look up:
    // publish settings, revision tracking and SSH console options.
    ProjectImpl project = Main.openProject(dir);
    project.register(PublishConfig.class, () -> new PublishConfig(project));
    project.register(DeploymentRevisionTracker.class, () -> new ProjectDeploymentRevisionTracker(project));
    project.register(SshConsoleOptionsProvider.class, SshConsoleOptionsProvider::new);
    String host = options.getOrDefault("host", "127.0.0.1"), user = options.getOrDefault("user", "");
    String password = options.getOrDefault("password", "");
    int port = Integer.parseInt(options.getOrDefault("port", "22"));
    SshConfig ssh = new SshConfig();
    ssh.setHost(host);
    ssh.setPort(port);
    ssh.setUsername(user);
    ssh.setPassword(password);
    // The SSH configuration must be added before the server is linked to it by name below.
    SshConfigManager.getInstance(project).addConfig(ssh);

    // A fresh id keeps this server apart from any already in the list.
    WebServerConfig server = new WebServerConfig(WebServerConfig.getNextId(), "loopback");
    FileTransferConfig transfer = server.getFileTransferConfig();
    transfer.setHost(host);
    transfer.setPort(port);
    transfer.setUserName(user);
    transfer.setPassword(password);
    // Without root= the tree starts at "/".
    transfer.setRootFolder(options.getOrDefault("root", "/"));
    transfer.setSshPresentableId(ssh.getName());
    serverList.addServer(server);
    // Making the server the project default is what lets the publish settings find it.
    PublishConfig.getInstance(project).setDefaultServerIdAndName(server.getId(), server.getName());
    // The connection is owned by a new owner for this project; each job releases it through
    // tree.getConnection() when it ends.
    ServerTree tree = new ServerTree(project, server, RemoteConnectionManager.getInstance().openConnection(
      ConnectionOwnerFactory.createConnectionOwner(project), "Remote Host", server, FileTransferConfig.Origin.Default, null, null));
    // Only access=in-place changes the access type, and it does so after the tree and its
    // connection exist; any other value keeps the type the transfer settings already had.
    if (options.getOrDefault("access", "sftp").equals("in-place")) transfer.setAccessType(AccessType.IN_PLACE);
    return tree;
  }

  /** The node of the server path, reading the folders on the way that were not read yet. */
  static ServerTreeNode find(ServerTree tree, String path) {
    // Walks down from the root one level at a time, keeping the child whose path is the target or
    // an ancestor of it. For "/a/b", "/a" matches because "/a/b" starts with "/a/", and "/ab" does
    // not, thanks to the added slash.
    ServerTreeNode node = (ServerTreeNode)tree.getModel().getRoot();
    while (node != null && !node.getPath().path.equals(path)) {
      ServerTreeNode parent = node;
      node = null;
      // A folder with no children yet is read before its children are checked.
      if (parent.getChildCount() == 0) tree.load(parent);
      for (int i = 0; i < parent.getChildCount(); i++) {
        ServerTreeNode child = (ServerTreeNode)parent.getChildAt(i);
        if (path.equals(child.getPath().path) || path.startsWith(child.getPath().path + "/")) node = child;
      }
    }
    // Reached when no child at some level leads to the path, or when the tree has no root.
    if (node == null) throw new IllegalArgumentException("Not on the server: " + path);
    return node;
  }

  /** Selects the nodes of the server paths, as a click (with Ctrl for more) would. */
  public static void select(ServerTree tree, List<String> paths) throws Exception {
    // Runs on the event thread and waits there, so find's folder loads and the selection happen
    // there while the job's thread blocks.
    SwingUtilities.invokeAndWait(() -> {
      tree.clearSelection();
      for (String path : paths) {
        ServerTreeNode node = find(tree, path);
        List<Object> nodes = new ArrayList<>();
        // Prepends each ancestor, giving the root-to-node order that TreePath needs.
        for (ServerTreeNode n = node; n != null; n = n.getParent()) nodes.add(0, n);
        TreePath treePath = new TreePath(nodes.toArray());
        // Expands the ancestors, so the selected row is shown.
        tree.makeVisible(treePath);
        tree.addSelectionPath(treePath);
      }
    });
  }

  /** Prints the tree as it shows now; folders not read yet are read first. */
  static void printTree(ServerTree tree) throws Exception {
    // Runs on the event thread and waits for the whole print.
    SwingUtilities.invokeAndWait(() -> print(tree, (ServerTreeNode)tree.getModel().getRoot(), ""));
  }

  /**
   * Depth first, two more spaces per level; a folder gets a trailing "/" and is read first if it
   * has no children yet.
   */
  private static void print(ServerTree tree, ServerTreeNode node, String indent) {
    System.out.println(indent + node + (node.isFolder() ? "/" : ""));
    if (node.isFolder() && node.getChildCount() == 0) tree.load(node);
    for (int i = 0; i < node.getChildCount(); i++) print(tree, (ServerTreeNode)node.getChildAt(i), indent + "  ");
  }

  /** Prints the next dialog's title and texts, and presses its OK after the seconds given (for a look or a screenshot). */
  static void pressOkInNextDialog(int seconds) {
    // Polls every 100 ms until some JDialog is showing; if several are, the last one listed wins.
    // A failure, such as a dialog with no default button, is printed rather than thrown.
    Thread thread = new Thread(() -> {
      try {
        JDialog dialog = null;
        while (dialog == null) {
          Thread.sleep(100);
          for (Window window : Window.getWindows()) if (window instanceof JDialog && window.isShowing()) dialog = (JDialog)window;
        }
        JDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> System.out.println("Dialog \"" + shown.getTitle() + "\": " + String.join(" | ", texts(shown))));
        Thread.sleep(seconds * 1000L);
        SwingUtilities.invokeAndWait(() -> shown.getRootPane().getDefaultButton().doClick());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    });
    // As a daemon thread it does not keep the program alive when no dialog ever appears.
    thread.setDaemon(true);
    thread.start();
  }

  /** The texts a window's labels and text fields show, in the order they were added. */
  public static List<String> texts(Container container) {
    List<String> texts = new ArrayList<>();
    for (Component component : container.getComponents()) {
      // Invisible parts and buttons are skipped, together with whatever they contain.
      if (!component.isVisible() || component instanceof JButton) continue;
      if (component instanceof JLabel && !((JLabel)component).getText().isBlank()) texts.add(((JLabel)component).getText());
      // Field contents are bracketed to tell them from label text; other containers are searched
      // recursively, in child order.
      if (component instanceof JTextField) texts.add("[" + ((JTextField)component).getText() + "]");
      else if (component instanceof Container) texts.addAll(texts((Container)component));
    }
    return texts;
  }

  /** Pastes into the selected node as the host does on Ctrl+V: with the tree's paste provider, only when it is enabled. */
  static void pasteInto(ServerTree tree, String target, int seconds) throws Exception {
    select(tree, List.of(target));
    // The tree's own data serves as the context, so the providers are the ones the tree offers, as
    // on a keystroke.
    DataContext context = tree::getData;
    PasteProvider provider = PlatformDataKeys.PASTE_PROVIDER.getData(context);
    if (!provider.isPasteEnabled(context)) {
      System.out.println("Paste disabled");
      return;
    }
    // The watcher starts before the paste, so a dialog that the paste opens gets answered.
    pressOkInNextDialog(seconds);
    provider.performPaste(context);
    // Waits for the transfer tasks that the paste started.
    ProgressManager.getInstance().waitForBackgroundTasks();
    // the tree reloads its folders on the event thread
    SwingUtilities.invokeAndWait(() -> {});
    // A second empty pass also runs events that the first pass's events queued.
    SwingUtilities.invokeAndWait(() -> {});
    System.out.println("Tree after the paste:");
    printTree(tree);
    // Shows whether the provider still offers a paste once it has been used.
    System.out.println("Paste still enabled: " + provider.isPasteEnabled(context));
  }

  /** remote-move PROJECT_DIR SOURCE... to=TARGET [copy=yes] [server options] (README). */
  public static void move(String[] args) throws Exception {
    List<String> sources = new ArrayList<>();
    // args[0] is the project folder; the rest are split into options and the source paths.
    Map<String, String> options = DeployJobs.parse(Arrays.copyOfRange(args, 1, args.length), sources);
    ServerTree tree = openTree(new File(args[0]).getAbsoluteFile(), options);
    if (tree == null) return;
    printTree(tree);
    select(tree, sources);
    DataContext context = tree::getData;
    CopyProvider copyProvider = PlatformDataKeys.COPY_PROVIDER.getData(context);
    CutProvider cutProvider = PlatformDataKeys.CUT_PROVIDER.getData(context);
    // Only copy=yes copies; any other value cuts.
    boolean copy = options.getOrDefault("copy", "no").equals("yes");
    System.out.println((copy ? "Copy" : "Cut") + " enabled: " + (copy ? copyProvider.isCopyEnabled(context) : cutProvider.isCutEnabled(context)));
    if (copy) copyProvider.performCopy(context);
    else cutProvider.performCut(context);
    // Without to=, List.of in pasteInto gets null and throws NullPointerException before anything
    // is pasted.
    pasteInto(tree, options.get("to"), Integer.parseInt(options.getOrDefault("seconds", "0")));
    tree.getConnection().release();
  }

  /** remote-paste PROJECT_DIR FILE... to=TARGET [cut=yes] [server options] (README). */
  public static void paste(String[] args) throws Exception {
    List<String> files = new ArrayList<>();
    Map<String, String> options = DeployJobs.parse(Arrays.copyOfRange(args, 1, args.length), files);
    File dir = new File(args[0]).getAbsoluteFile();
    ServerTree tree = openTree(dir, options);
    if (tree == null) return;
    List<PsiElement> elements = new ArrayList<>();
    // File names are taken relative to the project folder and wrapped as project view items.
    for (String file : files) elements.add(projectViewElement(tree.getProject(), new VirtualFile(new File(dir, file))));
    // The second argument is true, meaning copy, unless cut=yes is given.
    PsiCopyPasteManager.getInstance().setElements(elements.toArray(new PsiElement[0]), !options.getOrDefault("cut", "no").equals("yes"));
    pasteInto(tree, options.get("to"), Integer.parseInt(options.getOrDefault("seconds", "0")));
    tree.getConnection().release();
  }

  /** A file of the project view, as the host's project view puts it on the clipboard. */
  public static PsiFileSystemItem projectViewElement(Project project, VirtualFile file) {
    // Answers only its file, no parent and the project; nothing else is filled in here.
    return new PsiFileSystemItem() {
      public VirtualFile getVirtualFile() {
        return file;
      }

      public PsiElement getParent() {
        return null;
      }

      public Project getProject() {
        return project;
      }
    };
  }

  /** remote-terminal PROJECT_DIR [FOLDER] [type=LINE] [access=sftp|in-place] [server options] (README). */
  public static void terminal(String[] args) throws Exception {
    List<String> folder = new ArrayList<>();
    Map<String, String> options = DeployJobs.parse(Arrays.copyOfRange(args, 1, args.length), folder);
    ServerTree tree = openTree(new File(args[0]).getAbsoluteFile(), options);
    if (tree == null) return;
    // Without a folder, the action sees the tree with nothing selected.
    if (!folder.isEmpty()) select(tree, folder);
    RunSshConsoleInFileAction action = new RunSshConsoleInFileAction();
    Presentation presentation = new Presentation();
    // The place string is the remote host view's popup, the place where the host runs this action.
    AnActionEvent event = new AnActionEvent(tree::getData, "RemoteHostViewPopup", presentation);
    // update decides whether the action is enabled from the event's data context.
    action.update(event);
    System.out.println("Action " + (presentation.isEnabled() ? "enabled" : "disabled"));
    if (presentation.isEnabled()) {
      action.actionPerformed(event);
      TerminalView.Session session = TerminalView.getInstance(tree.getProject()).getLastSession();
      if (session != null) {
        // types once the shell has said something (its prompt), and waits for its answer
        for (int i = 0; i < 100 && session.getOutput().isEmpty(); i++) Thread.sleep(100);
        // The length before typing lets the answer be detected as output growth.
        int before = session.getOutput().length();
        session.type(options.getOrDefault("type", "pwd"));
        // Both waits give up after 100 tries of 100 ms, about 10 seconds each, so a silent shell
        // still lets the job end.
        for (int i = 0; i < 100 && session.getOutput().length() == before; i++) Thread.sleep(100);
        // A further half second, plus seconds= if given, lets the rest of the answer arrive before
        // the session closes.
        Thread.sleep(500 + Integer.parseInt(options.getOrDefault("seconds", "0")) * 1000L);
        session.close();
      }
    }
    // The release also happens when the action was disabled or no session appeared.
    tree.getConnection().release();
  }
}
