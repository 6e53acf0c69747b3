// The deployment settings jobs of the start. The page needs the server list, whose licence check the
// host refuses, so from the start each stops there and says so; the launcher among the tests
// (webdeployment.BehindLicenceCheck) runs them behind it. The page opens in a window; the job presses
// its buttons and edits its fields as a user would, presses OK as the host's settings dialog does (which applies
// the page only when it is modified), and prints what the page shows and what was stored.
package example;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.Pair;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurable;
import com.jetbrains.plugins.webDeployment.ui.config.ExcludedPathsConfigurableTabProvider;
import com.jetbrains.plugins.webDeployment.ui.config.mappings.MappingsConfigurableTabProvider;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Each instance is one open deployment settings page in its own frame; run builds it and runs the
 * steps, which drive it with click, showTab and field edits, while pressOk applies it.
 */
public final class ConfigJobs {
  /**
   * Extension point the page reads its tabs from; register fills it before any page is made.
   */
  private static final String TAB_PROVIDERS = "com.jetbrains.plugins.webDeployment.deploymentConfigurableTabProvider";

  private final Project myProject;
  private final DeploymentConfigurable myPage;
  /**
   * The window the page sits in; find searches only inside it.
   */
  private final JFrame myFrame = new JFrame();
  /**
   * Positional arguments, the server names, as parse leaves them.
   */
  private final List<String> myNames = new ArrayList<>();
  /**
   * KEY=VALUE arguments such as hold, deploy, map, local and remote.
   */
  private final Map<String, String> myOptions;

  /**
   * Runs on the event thread inside run; reset fills the page from the stored settings before the
   * frame is shown, so the first printServers sees the stored servers.
   */
  private ConfigJobs(Project project, String[] args) {
    myProject = project;
    myOptions = DeployJobs.parse(args, myNames);
    myPage = new DeploymentConfigurable(project);
    myFrame.setTitle(myPage.getDisplayName());
    myFrame.setContentPane(myPage.createComponent());
    myPage.reset();
    myFrame.setSize(960, 420);
    myFrame.setVisible(true);
  }

  static void register() {
    // the tab providers as the plug-in descriptor declares them
    ExtensionPointName.registerExtension(TAB_PROVIDERS, MappingsConfigurableTabProvider::new);
    ExtensionPointName.registerExtension(TAB_PROVIDERS, ExcludedPathsConfigurableTabProvider::new);
    Main.register("config-mappings", ConfigJobs::mappings);
    Main.register("config-excluded", ConfigJobs::excluded);
    Main.register("config-default", ConfigJobs::defaultProject);
  }

  /** config-mappings PROJECT_DIR NAME... [deploy=PATH] [map=LOCAL_REL:DEPLOY_PATH] [hold=SECONDS] */
  public static void mappings(String[] args) throws Exception {
    // args[0] is the project folder, the rest server names and options, e.g. "config-mappings proj
    // dev stage map=web:/var/www hold=5".
    run(project(args[0]), Arrays.copyOfRange(args, 1, args.length), page -> {
      // Adds every server, then a single OK stores them all before the Mappings tab is read.
      for (String name : page.myNames) page.addServer(name);
      page.pressOk();
      JTable table = page.showTab("Mappings");
      page.printRows("Mappings of the stored " + page.myPage.getServerName(), table);
      // deploy=PATH overwrites column 1 of the first mapping row, so the table must already have a
      // row.
      if (page.myOptions.containsKey("deploy")) table.setValueAt(page.myOptions.get("deploy"), 0, 1);
      if (page.myOptions.containsKey("map")) {
        // Split at the first colon only: map=web:/var/www:8080 gives local part web and deploy
        // path /var/www:8080; the value must contain a colon, and the local part is made absolute
        // against the project folder.
        String[] map = page.myOptions.get("map").split(":", 2);
        // Add Mapping appends a row, which the two setValueAt calls fill at the last index.
        page.click("Add Mapping");
        table.setValueAt(new File(args[0], map[0]).getAbsolutePath(), table.getRowCount() - 1, 0);
        table.setValueAt(map[1], table.getRowCount() - 1, 1);
      }
      page.printRows("Mappings of " + page.myPage.getServerName() + " after editing", table);
      page.pressOk();
      // Use as Default is pressed three times, with OK after the first only and the list printed
      // each time, so the output shows the bold marking after each press and what OK stored.
      page.click("Use as Default");
      page.printServers("Use as Default on " + page.myPage.getServerName());
      page.pressOk();
      page.click("Use as Default");
      page.printServers("Use as Default again");
      page.click("Use as Default");
      page.printServers("and once more");
      page.removeAndPressOk("the default server");
    });
  }

  /** config-excluded PROJECT_DIR NAME... [local=REL,...] [remote=PATH,...] [hold=SECONDS] */
  public static void excluded(String[] args) throws Exception {
    run(project(args[0]), Arrays.copyOfRange(args, 1, args.length), page -> {
      for (String name : page.myNames) page.addServer(name);
      page.pressOk();
      // Selects the first server so the Excluded Paths tab edits that server.
      page.find(page.myFrame, JList.class, "").setSelectedIndex(0);
      JTable table = page.showTab("Excluded Paths");
      for (String where : List.of("local", "remote")) {
        // A missing option gives "", whose split is one empty string, skipped below; local paths
        // are made absolute against the project folder, remote ones are kept as typed.
        for (String path : page.myOptions.getOrDefault(where, "").split(",")) {
          if (path.isEmpty()) continue;
          page.click(where.equals("local") ? "Add Local Path" : "Add Remote Path");
          table.setValueAt(where.equals("local") ? new File(args[0], path).getAbsolutePath() : path, table.getRowCount() - 1, 0);
        }
      }
      page.printRows("Excluded paths of the stored " + page.myPage.getServerName(), table);
      page.pressOk();
      // The table is printed again after Copy to show the excluded paths of the copy.
      page.click("Copy");
      page.printServers("Copied");
      page.printRows("Excluded paths of the copy " + page.myPage.getServerName(), table);
      page.pressOk();
      // Reselects the first server in the list, so that is the one removed and whose stored paths
      // are printed.
      page.find(page.myFrame, JList.class, "").setSelectedIndex(0);
      page.removeAndPressOk(page.myPage.getServerName());
    });
  }

  /** config-default [PROJECT_DIR] [hold=SECONDS]: the page on the default project of the folder (none given: on no project) */
  public static void defaultProject(String[] args) throws Exception {
    // No arguments, or a first argument holding "=" (an option such as hold=5), means no project,
    // and the page is opened on null.
    ProjectImpl project = args.length == 0 || args[0].contains("=") ? null : new ProjectImpl(new File(args[0]).getAbsoluteFile(), true);
    // Only a real project gets PublishConfig registered; with null, pressOk prints only the stored
    // servers.
    if (project != null) project.register(PublishConfig.class, () -> new PublishConfig(project));
    run(project, args, page -> {
      JTabbedPane tabs = page.find(page.myFrame, JTabbedPane.class, "");
      for (int i = 0; i < tabs.getTabCount(); i++) {
        // Each tab's component is cast to JLabel, so this job expects every tab to hold a label.
        System.out.println("Tab " + tabs.getTitleAt(i) + ": " + ((JLabel)tabs.getComponentAt(i)).getText());
      }
      List<String> buttons = new ArrayList<>();
      for (AbstractButton button : findAll(page.myFrame, AbstractButton.class, new ArrayList<>())) {
        if (!button.getText().isEmpty()) buttons.add(button.getText());
      }
      System.out.println("Buttons: " + buttons);
      page.addServer("staging");
      page.pressOk();
    });
  }

  /** The page on the project: the server's Excluded Paths get the server paths, then OK. */
  static void excludeOnServer(Project project, String serverId, List<String> paths) throws Exception {
    run(project, new String[0], page -> {
      // Selects the row whose id matches; with no match the selection stays as the page opened it,
      // and with several matches the last wins.
      JList<WebServerConfig> list = page.find(page.myFrame, JList.class, "");
      for (int i = 0; i < list.getModel().getSize(); i++) {
        if (list.getModel().getElementAt(i).getId().equals(serverId)) list.setSelectedIndex(i);
      }
      JTable table = page.showTab("Excluded Paths");
      for (String path : paths) {
        page.click("Add Remote Path");
        table.setValueAt(path, table.getRowCount() - 1, 0);
      }
      page.printRows("Excluded paths of " + page.myPage.getServerName(), table);
      page.pressOk();
    });
  }

  /**
   * Registering PublishConfig here lets the page and pressOk get the per-project settings through
   * PublishConfig.getInstance.
   */
  private static ProjectImpl project(String dir) {
    ProjectImpl project = Main.openProject(new File(dir));
    project.register(PublishConfig.class, () -> new PublishConfig(project));
    return project;
  }

  private static void run(Project project, String[] args, Consumer<ConfigJobs> steps) throws Exception {
    // Without the server list nothing is opened; serverList has already printed why.
    if (DeployJobs.serverList() == null) return;
    // A holder the event-thread lambda can set; it stays null if the constructor throws.
    ConfigJobs[] page = new ConfigJobs[1];
    try {
      // Construction, the first print and the steps all run on the event thread, where Swing
      // components must be touched.
      SwingUtilities.invokeAndWait(() -> {
        page[0] = new ConfigJobs(project, args);
        page[0].printServers("Opened \"" + page[0].myPage.getDisplayName() + "\"");
        steps.accept(page[0]);
      });
      // keeps the window up, for a screenshot
      Thread.sleep(Long.parseLong(page[0].myOptions.getOrDefault("hold", "0")) * 1000);
    }
    finally {
      // Disposal runs even when a step throws; the null check covers a constructor that failed.
      SwingUtilities.invokeAndWait(() -> {
        if (page[0] == null) return;
        page[0].myPage.disposeUIResources();
        page[0].myFrame.dispose();
      });
    }
  }

  /**
   * The name is typed into the first text field on the page after Add, and the list is printed
   * after that.
   */
  private void addServer(String name) {
    click("Add");
    find(myFrame, JTextField.class, "").setText(name);
    printServers("Added " + name);
  }

  private void removeAndPressOk(String what) {
    // The id is taken before Remove, while the server is still selected, so its stored mappings
    // and excluded paths can be looked up after OK.
    String removed = myPage.getServerId();
    click("Remove");
    printServers("Removed " + what);
    pressOk();
    System.out.println("Stored for the removed server: mappings " + PublishConfig.getInstance(myProject).getPathMappings(removed) +
                       ", excluded " + PublishConfig.getInstance(myProject).getExcludedPaths(removed));
  }

  private void click(String text) {
    find(myFrame, AbstractButton.class, text).doClick();
  }

  /** Shows the tab and gives its table. */
  private JTable showTab(String title) {
    JTabbedPane tabs = find(myFrame, JTabbedPane.class, "");
    tabs.setSelectedIndex(tabs.indexOfTab(title));
    // The table is searched inside the selected tab only, so tables on other tabs are not picked
    // up.
    return find((Container)tabs.getSelectedComponent(), JTable.class, "");
  }

  /** OK of the host's settings dialog: applies the page only when it is modified. */
  private void pressOk() {
    if (!myPage.isModified()) {
      System.out.println("OK: not modified, nothing applied");
      return;
    }
    myPage.apply();
    System.out.println("OK: applied; modified now: " + myPage.isModified());
    // The stored server list is printed for no project or the default project; the default server
    // and each server's mappings and excluded paths only when a project exists.
    if (myProject == null || myProject.isDefault()) {
      System.out.println("  Stored servers: " + WebServersConfigManager.getInstance().getServers(false));
    }
    if (myProject == null) return;
    PublishConfig config = PublishConfig.getInstance(myProject);
    Pair<String, String> defaultServer = config.getDefaultServerIdAndName();
    // first is null when no default server is stored.
    System.out.println("  Stored default server: " + (defaultServer.first == null ? "none" : defaultServer.second));
    for (WebServerConfig server : WebServersConfigManager.getInstance().getServers(false)) {
      System.out.println("  " + server.getName() + ": mappings " + config.getPathMappings(server.getId()) +
                         ", excluded " + config.getExcludedPaths(server.getId()));
    }
  }

  /** The server list as the page shows it, bold names in asterisks, and the selection. */
  @SuppressWarnings("unchecked")
  private void printServers(String step) {
    JList<Object> list = find(myFrame, JList.class, "");
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < list.getModel().getSize(); i++) {
      // Asks the list's own renderer for each cell, unselected and unfocused, so text and font
      // match what the page draws apart from selection; a bold name prints as *name*.
      Component cell = list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
      shown.add(cell.getFont().isBold() ? "*" + ((JLabel)cell).getText() + "*" : ((JLabel)cell).getText());
    }
    System.out.println(step + ": servers " + shown + ", selected " + myPage.getServerName());
  }

  private static void printRows(String title, JTable table) {
    List<String> rows = new ArrayList<>();
    for (int row = 0; row < table.getRowCount(); row++) {
      // Only the first two columns are read, joined as "a | b".
      rows.add(table.getValueAt(row, 0) + " | " + table.getValueAt(row, 1));
    }
    System.out.println(title + ": " + rows);
  }

  /** The first component of the type on the page, a button only with that text. */
  private static <T> T find(Container root, Class<T> type, String text) {
    // Depth-first search in component order, so the earliest match in the tree wins; text filters
    // buttons only, so other types are passed "" and match on type alone.
    for (T found : findAll(root, type, new ArrayList<>())) {
      if (!(found instanceof AbstractButton) || text.equals(((AbstractButton)found).getText())) return found;
    }
    throw new IllegalStateException("Not on the page: " + type.getSimpleName() + " " + text);
  }

  private static <T> List<T> findAll(Container root, Class<T> type, List<T> found) {
    for (Component child : root.getComponents()) {
      // A matching container is added before its children are searched.
      if (type.isInstance(child)) found.add(type.cast(child));
      if (child instanceof Container) findAll((Container)child, type, found);
    }
    return found;
  }
}
