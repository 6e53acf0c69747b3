// The start's Node.js jobs (com.jetbrains.nodejs): the core library sources dialog and the interpreter version
// panel. Each opens the screen for real, fills it in and presses its buttons as a user would, then
// prints what the job produced.
package example;

import com.intellij.ide.scriptingContext.ScriptingLibraryMappings;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.library.download.JSDownloadManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.libraries.scripting.ScriptingLibraryModel;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.jetbrains.nodejs.NodeJSSupportSettings;
import com.jetbrains.nodejs.settings.NodeSettingsUtil;
import com.jetbrains.nodejs.settings.NodeVersionListener;
import com.jetbrains.nodejs.settings.NodeVersionUI;
import com.jetbrains.nodejs.settings.SetupNodeCoreSourcesDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the Node.js core sources dialog and the interpreter version panel through their real
 * Swing components, printing the project before and after. The core sources job opens a project
 * with one module per visible sub-folder and can first add the library or node path an earlier
 * setup left. It then fills the dialog on the event thread while the calling thread polls until
 * each step is ready. The version job shows the panel in a frame, starts its version lookup and
 * blocks on a latch that the listener releases. All component access goes through onEdt, and find
 * locates components in depth-first order, which the get(0) lookups rely on.
 */
public final class NodeJobs {
  private NodeJobs() {
  }

  /**
   * Both names go into Main's shared job table; because it uses put, a name registered again
   * replaces the earlier job.
   */
  static void register() {
    Main.register("node-core-sources", NodeJobs::coreSources);
    Main.register("node-version", NodeJobs::nodeVersion);
  }

  /**
   * Opens a project with the Node.js and JavaScript plug-ins' project services, as their descriptors
   * register them, and one module per sub-folder that is not hidden (none: one module on the folder).
   * Downloads go to the folder's ".downloads" unless the system property js.download.dir says otherwise.
   */
  public static ProjectImpl openNodeProject(File dir) {
    // The services are registered as factories before any module is made, so the newModule calls
    // below can already find ModuleManager.
    ProjectImpl project = Main.openProject(dir);
    project.register(ModuleManager.class, () -> new ModuleManager(project));
    project.register(JSLibraryManager.class, JSLibraryManager::new);
    project.register(JSLibraryMappings.class, JSLibraryMappings::new);
    project.register(NodeJSSupportSettings.class, NodeJSSupportSettings::new);
    // The property is set only when absent, so one given on the command line wins; it stays set
    // for the rest of the process.
    if (System.getProperty("js.download.dir") == null) {
      System.setProperty("js.download.dir", new File(dir, ".downloads").getAbsolutePath());
    }
    // listFiles gives null when the folder is missing or unreadable. Null and empty both fall back
    // to one module on the folder itself. Example: a folder holding a/, b/ and .git/ gives modules
    // a and b, and an empty folder gives one module named after the folder.
    File[] children = dir.getAbsoluteFile().listFiles(f -> f.isDirectory() && !f.isHidden());
    // The copy into an ArrayList is needed because List.of is immutable and the sort below would
    // throw on it.
    List<File> roots = new ArrayList<>(children == null || children.length == 0 ? List.of(dir.getAbsoluteFile()) : Arrays.asList(children));
    // A null comparator sorts by File's natural path order, so module order and the printed output
    // do not depend on the order listFiles returns.
    roots.sort(null);
    for (File root : roots) {
      Module module = ModuleManager.getInstance(project).newModule(root.getName());
      addContentRoot(module, root);
    }
    return project;
  }

  private static void addContentRoot(Module module, File root) {
    // The content entry only takes effect on commit; an uncommitted model leaves the module
    // without the root.
    ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    model.addContentEntry(new VirtualFile(root));
    model.commit();
  }

  /** What an earlier setup of the given version left: its library, mapped to and used by every module. */
  public static void addOldCoreLibrary(Project project, String version) {
    JSLibraryManager manager = project.getService(JSLibraryManager.class);
    String name = NodeSettingsUtil.getCoreLibraryName(version);
    // Empty source and documentation arrays leave a library that has a name and no files.
    // commitChanges makes it findable by name in the library table, which the loop below relies
    // on.
    manager.createLibrary(name, VirtualFile.EMPTY_ARRAY, VirtualFile.EMPTY_ARRAY, ArrayUtil.EMPTY_STRING_ARRAY);
    manager.commitChanges();
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
      // Only content roots present at this moment are mapped. If --old-node-path came earlier on
      // the command line, its folder is already a root and gets the mapping too.
      for (VirtualFile root : rootManager.getContentRoots()) {
        project.getService(JSLibraryMappings.class).associate(root, name, false);
      }
      ModifiableRootModel model = rootManager.getModifiableModel();
      // The order entry makes the library show among the module's dependencies in printProject.
      model.addLibraryEntry(manager.getLibraryTable().getLibraryByName(name));
      model.commit();
    }
  }

  /** What the older plug-in left: the node path setting, and that folder as a content root of every module. */
  public static void addOldNodePath(Project project, File nodeDir) {
    NodeJSSupportSettings.getInstance(project).setNodePath(nodeDir.getAbsolutePath());
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      // The node folder becomes an extra content root, so printProject later lists it with
      // whatever libraries are mapped to it.
      addContentRoot(module, nodeDir);
    }
  }

  // node-core-sources <projectDir> <nodeVersion> (<archive.tar.gz> | --url=URL) [--old-core VERSION] [--old-node-path DIR] [module...]
  private static void coreSources(String[] args) throws Exception {
    // The three required arguments are the project folder, the version and the archive or --url=.
    if (args.length < 3) {
      throw new IllegalArgumentException(
        "node-core-sources <projectDir> <nodeVersion> (<archive.tar.gz> | --url=URL) [--old-core VERSION] [--old-node-path DIR] [module...]");
    }
    ProjectImpl project = openNodeProject(new File(args[0]));
    String version = args[1];
    int i = 2;
    String archive = null;
    String url = null;
    // The third argument picks the source. One starting with --url= gives the URL after that
    // prefix, and any other value is an archive path.
    if (args[i].startsWith("--url=")) {
      url = args[i++].substring("--url=".length());
    }
    else {
      archive = args[i++];
    }
    List<String> modules = new ArrayList<>();
    // Each flag consumes the next argument through ++i, so a flag given last throws
    // ArrayIndexOutOfBoundsException. Anything else is a module name. The earlier setup is added
    // before "Before:" is printed, so the printout shows the state the dialog starts from.
    for (; i < args.length; i++) {
      if (args[i].equals("--old-core")) addOldCoreLibrary(project, args[++i]);
      else if (args[i].equals("--old-node-path")) addOldNodePath(project, new File(args[++i]));
      else modules.add(args[i]);
    }
    System.out.println("Before:");
    printProject(project);
    String error = configureCoreSources(project, version, archive, url, modules);
    // Even after a cancelled dialog the job goes on to list the folder and print the project.
    if (error != null) {
      System.out.println("The dialog says: " + error + " -- cancelled, nothing configured.");
    }
    // The folder is derived from the version: 8.0.0 gives nodejs-8.0.0-src/unpacked-sources under
    // the download target. A missing folder lists nothing, and reading POSIX permissions throws on
    // a file system without them.
    File unpacked = new File(JSDownloadManager.getTargetDir(), "nodejs-" + version + "-src/unpacked-sources");
    System.out.println("Unpacked into " + unpacked + ":");
    List<File> files = new ArrayList<>();
    collectFiles(unpacked, files);
    for (File file : files) {
      System.out.println("  " + unpacked.toPath().relativize(file.toPath()) + " " + PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
    }
    System.out.println("After:");
    printProject(project);
  }

  /**
   * Opens the dialog, fills it in and presses Configure as a user would: "Local file" with the archive,
   * or the download URL once the dialog's own URL check is over. With modules given, only their boxes
   * stay checked. Returns the dialog's validation message (the dialog is then cancelled), else null.
   */
  public static String configureCoreSources(Project project, String version, String archive, String url, List<String> modules)
    throws Exception {
    // Show is queued with invokeLater rather than run through onEdt, so this thread goes on even
    // if show does not return until the dialog closes. waitFor then polls until the window is on
    // screen.
    SetupNodeCoreSourcesDialog dialog = onEdt(() -> new SetupNodeCoreSourcesDialog(project, version));
    SwingUtilities.invokeLater(dialog::show);
    waitFor(() -> onEdt(() -> dialog.getWindow().isShowing()));
    onEdt(() -> {
      Container window = dialog.getWindow();
      // Only check boxes whose text is a project module name are touched, so other boxes keep
      // their state. Example: modules a, b and c with argument b leave only b checked. With no
      // module arguments the dialog's defaults stay.
      if (!modules.isEmpty()) {
        List<String> moduleNames = new ArrayList<>();
        for (Module module : ModuleManager.getInstance(project).getModules()) moduleNames.add(module.getName());
        for (Component box : find(window, c -> c instanceof JCheckBox && moduleNames.contains(((JCheckBox)c).getText()))) {
          ((JCheckBox)box).setSelected(modules.contains(((JCheckBox)box).getText()));
        }
      }
      // The archive path goes into the first text field whose parent is a
      // TextFieldWithBrowseButton. If the dialog has no such field or radio button, get(0) throws
      // IndexOutOfBoundsException.
      if (archive != null) {
        ((JRadioButton)find(window, c -> c instanceof JRadioButton && "Local file".equals(((JRadioButton)c).getText())).get(0)).doClick();
        ((JTextField)find(window, c -> c instanceof JTextField && c.getParent() instanceof TextFieldWithBrowseButton).get(0)).setText(archive);
      }
      // onEdt needs a Callable, so this block returns a throwaway null.
      return null;
    });
    // OK stays off while the dialog checks its default download URL
    waitFor(() -> onEdt(() -> dialog.getOKAction().isEnabled()));
    return onEdt(() -> {
      Container window = dialog.getWindow();
      // The URL field is the first text field not wrapped in a browse button. Its text is printed
      // before any override, so the output shows what the dialog proposed.
      JTextField urlField = (JTextField)find(window, c -> c instanceof JTextField && !(c.getParent() instanceof TextFieldWithBrowseButton)).get(0);
      System.out.println("The dialog proposes " + urlField.getText());
      if (url != null) urlField.setText(url);
      ((JButton)find(window, c -> c instanceof JButton && "Configure".equals(((JButton)c).getText())).get(0)).doClick();
      // A window that has closed after the click means Configure was accepted. One still showing
      // has failed validation, so its error text is read before doCancelAction closes it.
      if (!window.isShowing()) return null;
      String error = dialog.getErrorText();
      dialog.doCancelAction();
      return error;
    });
  }

  private static void printProject(Project project) {
    // Each library line gives its framework descriptor and file count, followed by one line per
    // source file path.
    for (ScriptingLibraryModel library : libraries(project)) {
      System.out.println("  library '" + library.getName() + "' (" + library.getFrameworkDescriptor() + "), " +
                         library.getSourceFiles().length + " files");
      for (VirtualFile file : library.getSourceFiles()) System.out.println("    " + file.getPath());
    }
    // The mapping service is looked up under the JSLibraryMappings class it was registered with,
    // but is only used through its ScriptingLibraryMappings type.
    ScriptingLibraryMappings mappings = project.getService(JSLibraryMappings.class);
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
      List<String> dependencies = new ArrayList<>();
      // Every order entry is listed by its presentable name, including library entries added by
      // addOldCoreLibrary or by the dialog.
      for (OrderEntry entry : rootManager.getOrderEntries()) dependencies.add(entry.getPresentableName());
      System.out.println("  module " + module.getName() + " depends on " + dependencies);
      for (ContentEntry entry : rootManager.getContentEntries()) {
        System.out.println("    content root " + entry.getFile().getPath() + " uses " + mappings.getLibraryNames(entry.getFile()));
      }
    }
    System.out.println("  node path setting: '" + NodeJSSupportSettings.getInstance(project).getNodePath() + "'");
  }

  private static List<ScriptingLibraryModel> libraries(Project project) {
    JSLibraryManager manager = project.getService(JSLibraryManager.class);
    List<ScriptingLibraryModel> result = new ArrayList<>();
    // The table supplies the names, and each name is looked up again through the manager to get
    // its scripting model.
    for (var library : manager.getLibraryTable().getLibraries()) result.add(manager.getLibraryByName(library.getName()));
    return result;
  }

  // node-version <node path>
  private static void nodeVersion(String[] args) throws Exception {
    if (args.length != 1) throw new IllegalArgumentException("node-version <node path>");
    // Only versionUpdated counts the latch down; versionUpdatingStarted does not, so the wait
    // lasts until a version arrives.
    CountDownLatch updated = new CountDownLatch(1);
    // The reference hands the panel made on the event thread to the listener and to the final
    // print on the main thread.
    AtomicReference<Container> panel = new AtomicReference<>();
    onEdt(() -> {
      NodeVersionUI versionUI = new NodeVersionUI();
      // The component is cast to Container because shownText treats its children as cards.
      panel.set((Container)versionUI.getComponent());
      JFrame frame = new JFrame("Node.js interpreter");
      frame.getContentPane().add(new JLabel("Node.js version: "), BorderLayout.WEST);
      frame.getContentPane().add(versionUI.getComponent(), BorderLayout.CENTER);
      frame.pack();
      frame.setVisible(true);
      versionUI.addListener(new NodeVersionListener() {
        @Override
        public void versionUpdatingStarted() {
          System.out.println("listener: started; the panel shows " + shownText(panel.get()));
        }

        @Override
        public void versionUpdated(String version) {
          System.out.println("listener: updated, version " + version);
          updated.countDown();
        }
      });
      // The lookup is started after the listener is added, so the listener receives the lookup's
      // started and updated events.
      versionUI.asyncUpdateInterpreterVersion(args[0]);
      return null;
    });
    // The wait gives up after 60 seconds; the panel is then read again on the event thread.
    if (!updated.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("no version came");
    System.out.println("The panel shows " + onEdt(() -> shownText(panel.get())));
  }

  /** The text of the labels in the card the panel shows, "(red)" after a red one. */
  public static String shownText(Container cardPanel) {
    // Only visible cards are read, and only components of class JLabel exactly, not subclasses.
    // Texts are joined without a separator. Example: one red label "v18" gives "v18 (red)".
    StringBuilder text = new StringBuilder();
    for (Component card : cardPanel.getComponents()) {
      if (!card.isVisible()) continue;
      for (Component label : find((Container)card, c -> c.getClass() == JLabel.class)) {
        text.append(((JLabel)label).getText()).append(Color.RED.equals(label.getForeground()) ? " (red)" : "");
      }
    }
    return text.toString();
  }

  /**
   * The root is tested first, then each Container child is searched recursively. Since every Swing
   * JComponent is a Container, the else branch only tests plain AWT components.
   */
  static List<Component> find(Container root, Predicate<Component> condition) {
    List<Component> result = new ArrayList<>();
    if (condition.test(root)) result.add(root);
    for (Component child : root.getComponents()) {
      if (child instanceof Container) result.addAll(find((Container)child, condition));
      else if (condition.test(child)) result.add(child);
    }
    return result;
  }

  /**
   * Children are sorted so that the listing order is stable. A null listing, for a missing or
   * unreadable folder, adds nothing, and only non-directories are collected.
   */
  static void collectFiles(File dir, List<File> result) {
    File[] children = dir.listFiles();
    if (children == null) return;
    Arrays.sort(children);
    for (File child : children) {
      if (child.isDirectory()) collectFiles(child, result);
      else result.add(child);
    }
  }

  /**
   * The call must come from a thread other than the event thread, since invokeAndWait throws an
   * Error there. Any Exception from the callable, checked or not, is caught on the event thread
   * and rethrown to the caller.
   */
  static <T> T onEdt(Callable<T> callable) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(callable.call());
      }
      catch (Exception e) {
        error.set(e);
      }
    });
    if (error.get() != null) throw error.get();
    return result.get();
  }

  /**
   * Polls every 50 ms for up to 60 seconds from the first call. An exception from the condition
   * ends the wait at once.
   */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 60_000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) throw new IllegalStateException("the dialog did not get ready");
      Thread.sleep(50);
    }
  }
}
