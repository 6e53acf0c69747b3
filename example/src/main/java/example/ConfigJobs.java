// The deployment settings jobs of the start. The page needs the server list, whose licence check the
// host refuses, so from the start each stops there and says so; the launcher among the tests
// (webdeployment.BehindLicenceCheck) runs them behind it. The page opens in a window; the job presses
// its buttons and edits its fields as a user would, then prints what the page shows and what apply stored.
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
import java.util.function.Predicate;

public final class ConfigJobs {
  private static final String TAB_PROVIDERS = "com.jetbrains.plugins.webDeployment.deploymentConfigurableTabProvider";

  private final Project myProject;
  private final DeploymentConfigurable myPage;
  private final JFrame myFrame = new JFrame();

  private ConfigJobs(Project project) {
    myProject = project;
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
    List<String> names = new ArrayList<>();
    Map<String, String> options = DeployJobs.parse(Arrays.copyOfRange(args, 1, args.length), names);
    run(project(args[0]), options, page -> {
      for (String name : names) page.addServer(name);
      page.showTab("Mappings");
      page.printTable("Mappings of " + page.selected());
      JTable table = page.table("Mappings");
      if (options.containsKey("deploy")) table.setValueAt(options.get("deploy"), 0, 1);
      if (options.containsKey("map")) {
        String[] map = options.get("map").split(":", 2);
        page.click("Add Mapping");
        table.setValueAt(new File(args[0], map[0]).getAbsolutePath(), table.getRowCount() - 1, 0);
        table.setValueAt(map[1], table.getRowCount() - 1, 1);
      }
      page.printTable("Mappings of " + page.selected() + " after editing");
      page.click("Use as Default");
      page.printServers("Use as Default on " + page.selected());
      System.out.println("Modified: " + page.myPage.isModified());
      page.apply();
      page.click("Use as Default");
      page.printServers("Use as Default again");
      page.click("Use as Default");
      page.printServers("and once more");
      String removed = page.myPage.getServerId();
      page.click("Remove");
      page.printServers("Removed the default server");
      page.apply();
      System.out.println("Mappings stored for the removed server: " + PublishConfig.getInstance(page.project()).getPathMappings(removed));
    });
  }

  /** config-excluded PROJECT_DIR NAME... [local=REL,...] [remote=PATH,...] [hold=SECONDS] */
  public static void excluded(String[] args) throws Exception {
    List<String> names = new ArrayList<>();
    Map<String, String> options = DeployJobs.parse(Arrays.copyOfRange(args, 1, args.length), names);
    run(project(args[0]), options, page -> {
      for (String name : names) page.addServer(name);
      page.select(0);
      page.showTab("Excluded Paths");
      JTable table = page.table("Excluded Paths");
      for (String path : options.getOrDefault("local", "").split(",")) {
        if (path.isEmpty()) continue;
        page.click("Add Local Path");
        table.setValueAt(new File(args[0], path).getAbsolutePath(), table.getRowCount() - 1, 0);
      }
      for (String path : options.getOrDefault("remote", "").split(",")) {
        if (path.isEmpty()) continue;
        page.click("Add Remote Path");
        table.setValueAt(path, table.getRowCount() - 1, 0);
      }
      page.printTable("Excluded paths of " + page.selected());
      page.click("Copy");
      page.printServers("Copied " + names.get(0));
      page.printTable("Excluded paths of the copy " + page.selected());
      page.apply();
      page.select(0);
      String removed = page.myPage.getServerId();
      page.click("Remove");
      page.printServers("Removed " + names.get(0));
      page.apply();
      System.out.println("Excluded paths stored for the removed server: " + PublishConfig.getInstance(page.project()).getExcludedPaths(removed));
    });
  }

  /** config-default [PROJECT_DIR] [hold=SECONDS]: the page on the default project (none given: on no project) */
  public static void defaultProject(String[] args) throws Exception {
    List<String> rest = new ArrayList<>();
    Map<String, String> options = DeployJobs.parse(args, rest);
    ProjectImpl project = rest.isEmpty() ? null : new ProjectImpl(new File(rest.get(0)).getAbsoluteFile(), true);
    if (project != null) project.register(PublishConfig.class, () -> new PublishConfig(project));
    run(project, options, page -> {
      JTabbedPane tabs = page.find(JTabbedPane.class, t -> true);
      for (int i = 0; i < tabs.getTabCount(); i++) {
        System.out.println("Tab " + tabs.getTitleAt(i) + ": " + ((JLabel)tabs.getComponentAt(i)).getText());
      }
      List<AbstractButton> buttons = new ArrayList<>();
      findAll(page.myFrame.getContentPane(), AbstractButton.class, b -> true, buttons);
      List<String> texts = new ArrayList<>();
      for (AbstractButton button : buttons) {
        if (!button.getText().isEmpty()) texts.add(button.getText());
      }
      System.out.println("Buttons: " + texts);
      page.addServer("staging");
      page.apply();
    });
  }

  private static ProjectImpl project(String dir) {
    ProjectImpl project = Main.openProject(new File(dir));
    project.register(PublishConfig.class, () -> new PublishConfig(project));
    return project;
  }

  private interface Steps {
    void run(ConfigJobs page);
  }

  private static void run(Project project, Map<String, String> options, Steps steps) throws Exception {
    if (DeployJobs.serverList() == null) return;
    ConfigJobs[] page = new ConfigJobs[1];
    try {
      SwingUtilities.invokeAndWait(() -> {
        page[0] = new ConfigJobs(project);
        page[0].printServers("Opened \"" + page[0].myPage.getDisplayName() + "\"");
        steps.run(page[0]);
      });
      // keeps the window up, for a screenshot
      Thread.sleep(Long.parseLong(options.getOrDefault("hold", "0")) * 1000);
    }
    finally {
      SwingUtilities.invokeAndWait(() -> {
        if (page[0] != null) page[0].myPage.disposeUIResources();
        if (page[0] != null) page[0].myFrame.dispose();
      });
    }
  }

  private Project project() {
    return myProject;
  }

  private void addServer(String name) {
    click("Add");
    find(JTextField.class, f -> true).setText(name);
    printServers("Added " + name);
  }

  private void select(int index) {
    find(JList.class, l -> true).setSelectedIndex(index);
  }

  private String selected() {
    return myPage.getServerName();
  }

  private void click(String text) {
    find(AbstractButton.class, b -> text.equals(b.getText())).doClick();
  }

  private void showTab(String title) {
    JTabbedPane tabs = find(JTabbedPane.class, t -> true);
    tabs.setSelectedIndex(tabs.indexOfTab(title));
  }

  private JTable table(String tab) {
    JTabbedPane tabs = find(JTabbedPane.class, t -> true);
    return find((Container)tabs.getComponentAt(tabs.indexOfTab(tab)), JTable.class, t -> true);
  }

  private void apply() {
    myPage.apply();
    System.out.println("Applied; modified now: " + myPage.isModified());
    if (myProject == null || myProject.isDefault()) {
      System.out.println("  Stored servers: " + WebServersConfigManager.getInstance().getServers(false));
    }
    if (myProject == null) return;
    PublishConfig config = PublishConfig.getInstance(myProject);
    Pair<String, String> defaultServer = config.getDefaultServerIdAndName();
    System.out.println("  Stored default server: " + (defaultServer.first == null ? "none" : defaultServer.second));
    for (WebServerConfig server : WebServersConfigManager.getInstance().getServers(false)) {
      System.out.println("  " + server.getName() + ": mappings " + config.getPathMappings(server.getId()) +
                         ", excluded " + config.getExcludedPaths(server.getId()));
    }
  }

  /** The server list as the page shows it, bold names in asterisks, and the selection. */
  private void printServers(String step) {
    JList<?> list = find(JList.class, l -> true);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < list.getModel().getSize(); i++) {
      @SuppressWarnings("unchecked")
      Component cell = ((JList<Object>)list).getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
      String name = ((JLabel)cell).getText();
      shown.add(cell.getFont().isBold() ? "*" + name + "*" : name);
    }
    System.out.println(step + ": servers " + shown + ", selected " + selected());
  }

  private void printTable(String title) {
    JTable table = table(find(JTabbedPane.class, t -> true).getTitleAt(find(JTabbedPane.class, t -> true).getSelectedIndex()));
    List<String> rows = new ArrayList<>();
    for (int row = 0; row < table.getRowCount(); row++) {
      rows.add(table.getValueAt(row, 0) + " | " + table.getValueAt(row, 1));
    }
    System.out.println(title + ": " + rows);
  }

  private <T> T find(Class<T> type, Predicate<T> filter) {
    return find(myFrame.getContentPane(), type, filter);
  }

  private <T> T find(Container root, Class<T> type, Predicate<T> filter) {
    List<T> found = new ArrayList<>();
    findAll(root, type, filter, found);
    if (found.isEmpty()) throw new IllegalStateException("Not on the page: " + type.getSimpleName());
    return found.get(0);
  }

  private static <T> void findAll(Container root, Class<T> type, Predicate<T> filter, List<? super T> found) {
    for (Component child : root.getComponents()) {
      if (type.isInstance(child) && filter.test(type.cast(child))) found.add(type.cast(child));
      if (child instanceof Container) findAll((Container)child, type, filter, found);
    }
  }
}
