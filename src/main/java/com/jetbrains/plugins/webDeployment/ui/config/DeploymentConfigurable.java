/*
 * Runs the deployment settings page and acts as its tabs' ServerStateProvider. The list selection
 * is the current server, and selectionChanged tells the registered listeners when it changes.
 * reset fills the list with clones of the stored servers and takes a snapshot of each server's
 * provider data into myStoredData. isModified compares the list, its order, names and provider
 * data against the stored servers and that snapshot. apply stores the list, lets each provider
 * apply the same list, takes a fresh snapshot and then announces the change application-wide.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.plugins.webDeployment.WDBundle.message;

/**
 * The deployment settings page: the servers on the left, and for the selected server its name and
 * one tab from each registered tab provider. Edits stay on the page and in the providers until apply
 * stores the servers in the server list and hands them to each provider.
 */
public class DeploymentConfigurable implements Configurable, DeploymentConfigurableTabProvider.ServerStateProvider {
  @Nullable private final Project myProject;
  private final DefaultListModel<WebServerConfig> myServers = new DefaultListModel<>();
  private final JList<WebServerConfig> myList = new JList<>(myServers);
  private final JTextField myNameField = new JTextField();
  private final List<ChangeListener> myListeners = new ArrayList<>();
  private final Map<AnAction, AbstractButton> myActionButtons = new LinkedHashMap<>();
  /**
   * Disposing this clears every listener. The tabs are registered under it in createComponent, so
   * disposeUIResources disposes them too.
   */
  private final Disposable myDisposable = () -> myListeners.clear();
  // each stored server's id to a copy of it, under another id, that holds its providers' data as stored
  private final Map<String, WebServerConfig> myStoredData = new HashMap<>();
  /**
   * Set while selectionChanged writes the name field, so the document events that fires don't
   * write the shown name back into the server.
   */
  private boolean myShowingName;

  public DeploymentConfigurable(@Nullable Project project) {
    myProject = project;
  }

  /**
   * The entries of the given servers only; an entry of a server that is gone is dropped.
   */
  @NotNull
  public static <T> Map<String, T> filterExistingServers(@NotNull Map<String, T> data, @NotNull List<WebServerConfig> servers) {
    // Takes keys from the servers, not from data, so the result holds at most one entry per listed
    // server. containsKey keeps an entry whose value is null. Example: data {a:1, b:2} with
    // servers [a, c] gives {a:1}.
    Map<String, T> result = new HashMap<>();
    for (WebServerConfig server : servers) {
      if (data.containsKey(server.getId())) result.put(server.getId(), data.get(server.getId()));
    }
    return result;
  }

  public String getDisplayName() {
    return message("deployment.configurable.display.name");
  }

  public JComponent createComponent() {
    // A provider may return no tab, in which case only its actions are used.
    List<DeploymentConfigurableTab> tabs = new ArrayList<>();
    ArrayList<AnAction> actions = new ArrayList<>();
    for (DeploymentConfigurableTabProvider provider : getProviders()) {
      DeploymentConfigurableTab tab = provider.createTab(myProject, this);
      if (tab != null) tabs.add(tab);
      // toolbar actions: the providers take the flag as "from a popup"
      provider.createActions(false, myProject, actions, this, this::dataChanged);
    }
    // Tabs are ordered by getIndex, not by provider order. For example, mappings (1) comes before
    // excluded paths (2).
    tabs.sort(Comparator.comparingInt(DeploymentConfigurableTab::getIndex));
    JTabbedPane tabbedPane = new JTabbedPane();
    for (DeploymentConfigurableTab tab : tabs) {
      // Each tab is tied to myDisposable so disposeUIResources disposes it.
      Disposer.register(myDisposable, tab);
      tabbedPane.addTab(tab.getTitle(), tab.createComponent());
    }

    JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    toolbar.add(button("Add", this::addServer));
    toolbar.add(button("Copy", this::copyServer));
    toolbar.add(button("Remove", this::removeServer));
    for (AnAction action : actions) {
      Presentation template = action.getTemplatePresentation();
      // Toggle actions get a toggle button, so dataChanged can show their selected state.
      AbstractButton button = action instanceof ToggleAction
                              ? new JToggleButton(template.getText(), template.getIcon())
                              : new JButton(template.getText(), template.getIcon());
      button.setToolTipText(template.getDescription());
      // The action runs with an event whose data context gives only the project.
      button.addActionListener(e -> action.actionPerformed(createEvent()));
      myActionButtons.put(action, button);
      toolbar.add(button);
    }

    myList.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
        WebServerConfig server = (WebServerConfig)value;
        super.getListCellRendererComponent(list, server.getName(), index, selected, focused);
        // A server's name is shown bold when any provider asks for it.
        setFont(getFont().deriveFont(isDisplayInBold(server) ? Font.BOLD : Font.PLAIN));
        return this;
      }
    });
    // Each selection change refreshes the name field, notifies the tabs' listeners and updates the
    // action buttons.
    myList.addListSelectionListener(e -> selectionChanged());
    myNameField.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        nameChanged();
      }

      public void removeUpdate(DocumentEvent e) {
        nameChanged();
      }

      public void changedUpdate(DocumentEvent e) {
        nameChanged();
      }
    });

    JPanel left = new JPanel(new BorderLayout());
    left.add(toolbar, BorderLayout.NORTH);
    left.add(new JScrollPane(myList), BorderLayout.CENTER);
    JPanel name = new JPanel(new BorderLayout(4, 0));
    name.add(new JLabel("Name:"), BorderLayout.WEST);
    name.add(myNameField, BorderLayout.CENTER);
    JPanel right = new JPanel(new BorderLayout(0, 4));
    right.add(name, BorderLayout.NORTH);
    right.add(tabbedPane, BorderLayout.CENTER);
    JPanel panel = new JPanel(new BorderLayout(8, 0));
    panel.add(left, BorderLayout.WEST);
    panel.add(right, BorderLayout.CENTER);
    return panel;
  }

  public boolean isModified() {
    // The comparison goes position by position, so reordering, adding or removing a server counts
    // as a change.
    List<WebServerConfig> stored = WebServersConfigManager.getInstance(myProject).getServers(false);
    List<WebServerConfig> current = getServers();
    if (stored.size() != current.size()) return true;
    for (int i = 0; i < stored.size(); i++) {
      if (!Comparing.equal(stored.get(i).getId(), current.get(i).getId()) ||
          !Comparing.equal(stored.get(i).getName(), current.get(i).getName())) {
        return true;
      }
      for (DeploymentConfigurableTabProvider provider : getProviders()) {
        // Each provider compares the listed server with the snapshot copy. A server added on the
        // page has no snapshot, so the provider gets null for it.
        if (!provider.dataIsEqual(myProject, myStoredData.get(current.get(i).getId()), current.get(i))) return true;
      }
    }
    // Settings that belong to no single server are checked last, and only if every server matched.
    for (DeploymentConfigurableTabProvider provider : getProviders()) {
      if (provider.isNonServerDataModified(myProject)) return true;
    }
    return false;
  }

  public void apply() {
    List<WebServerConfig> servers = getServers();
    // The list holds the page's own objects, and after this call they are what the manager has.
    WebServersConfigManager.getInstance(myProject).setServers(servers);
    for (DeploymentConfigurableTabProvider provider : getProviders()) {
      // Every provider gets the same list, so provider data for servers removed on the page can be
      // dropped against it.
      provider.apply(myProject, servers);
    }
    // what was stored is what the page edits from now on, such as the default server's current name
    resetProviders();
    // The publish goes out on the application bus, after the snapshot is retaken, so listeners see
    // the new state.
    ApplicationManager.getApplication().getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).deploymentConfigChanged();
  }

  public void reset() {
    myServers.clear();
    for (WebServerConfig server : WebServersConfigManager.getInstance(myProject).getServers(false)) {
      // Clones keep edits on the page off the stored servers until apply.
      myServers.addElement(server.clone());
    }
    resetProviders();
    // On an empty list this selects nothing.
    myList.setSelectedIndex(0);
    // Called directly so the name field, the tabs and the buttons refresh even when no selection
    // event fires.
    selectionChanged();
  }

  public void disposeUIResources() {
    Disposer.dispose(myDisposable);
  }

  @Nullable
  public WebServerConfig compute() {
    return myList.getSelectedValue();
  }

  public void addListener(ChangeListener serversTreeListener, Disposable parentDisposable) {
    myListeners.add(serversTreeListener);
    // Each listener is dropped when its own parent is disposed, or all at once when the page's UI
    // is disposed.
    Disposer.register(parentDisposable, () -> myListeners.remove(serversTreeListener));
  }

  @Nullable
  public String getServerId() {
    WebServerConfig server = compute();
    return server == null ? null : server.getId();
  }

  @Nullable
  public String getServerName() {
    WebServerConfig server = compute();
    return server == null ? null : server.getName();
  }

  public void updatePassword(WebServerConfig serverCopy) {
    WebServerConfig server = compute();
    // Copies the selected server's password into the given copy. Does nothing when no server is
    // selected.
    if (server != null) serverCopy.getFileTransferConfig().setPassword(server.getFileTransferConfig().getPassword());
  }

  @NotNull
  private static List<DeploymentConfigurableTabProvider> getProviders() {
    return DeploymentConfigurableTabProvider.EP_NAME.getExtensionList();
  }

  /** The providers' data as stored, and a copy of each stored server's data to tell edits by. */
  private void resetProviders() {
    for (DeploymentConfigurableTabProvider provider : getProviders()) {
      provider.reset(myProject);
    }
    myStoredData.clear();
    // Reads from the manager, not from the list, so the snapshot reflects what is stored even when
    // the list holds edits.
    for (WebServerConfig server : WebServersConfigManager.getInstance(myProject).getServers(false)) {
      WebServerConfig copy = server.clone();
      // The fresh id keeps the copy distinct from the listed server with the same contents.
      // copyData then fills the copy from the stored server's provider data.
      copy.setId(WebServerConfig.getNextId());
      for (DeploymentConfigurableTabProvider provider : getProviders()) {
        provider.copyData(myProject, server, copy);
      }
      myStoredData.put(server.getId(), copy);
    }
  }

  @NotNull
  private List<WebServerConfig> getServers() {
    // A new list each call, so adding to it, as add does, leaves the model untouched.
    return Collections.list(myServers.elements());
  }

  private boolean isDisplayInBold(WebServerConfig server) {
    for (DeploymentConfigurableTabProvider provider : getProviders()) {
      if (provider.isDisplayInBold(myProject, server)) return true;
    }
    return false;
  }

  private static JButton button(String text, Runnable onClick) {
    JButton button = new JButton(text);
    button.addActionListener(e -> onClick.run());
    return button;
  }

  private void addServer() {
    // The name may change in add if another server already uses it.
    WebServerConfig server = new WebServerConfig(WebServerConfig.getNextId(), "Unnamed");
    add(server, () -> {
      for (DeploymentConfigurableTabProvider provider : getProviders()) {
        provider.onItemCreated(myProject, server, getServers());
      }
    });
  }

  private void copyServer() {
    WebServerConfig from = compute();
    if (from == null) return;
    WebServerConfig copy = from.clone();
    // A fresh id keeps the copy apart from its source. The providers then copy the source's data
    // to it.
    copy.setId(WebServerConfig.getNextId());
    add(copy, () -> {
      for (DeploymentConfigurableTabProvider provider : getProviders()) {
        provider.copyData(myProject, from, copy);
      }
    });
  }

  /** Gives the server a name no other server has, lets the providers know of it, then lists and selects it. */
  private void add(WebServerConfig server, Runnable notifyProviders) {
    // The snapshot plus the new server lets fixDuplicatingNames check the new name against every
    // listed server.
    List<WebServerConfig> all = getServers();
    all.add(server);
    WebServerConfig.fixDuplicatingNames(all);
    // Providers hear of the server before it enters the model, so their data is in place when the
    // selection below fires selectionChanged.
    notifyProviders.run();
    myServers.addElement(server);
    myList.setSelectedValue(server, true);
  }

  private void removeServer() {
    WebServerConfig server = compute();
    if (server == null) return;
    // The index is taken before removal so the selection can stay in place.
    int index = myList.getSelectedIndex();
    myServers.removeElement(server);
    for (DeploymentConfigurableTabProvider provider : getProviders()) {
      provider.onItemDeleted(myProject, server, getServers());
    }
    // Keeps the same position or falls back to the last server. Example: removing index 2 of three
    // servers leaves two, and min(2, 1) selects index 1. Removing the only server gives -1.
    myList.setSelectedIndex(Math.min(index, myServers.size() - 1));
    dataChanged();
  }

  private void selectionChanged() {
    WebServerConfig server = compute();
    myShowingName = true;
    myNameField.setText(server == null ? "" : server.getName());
    myShowingName = false;
    myNameField.setEnabled(server != null);
    ChangeEvent event = new ChangeEvent(this);
    // Iterates over a copy, so a listener may add or remove listeners while being notified.
    for (ChangeListener listener : new ArrayList<>(myListeners)) {
      listener.stateChanged(event);
    }
    dataChanged();
  }

  private void nameChanged() {
    WebServerConfig server = compute();
    if (myShowingName || server == null) return;
    server.setName(myNameField.getText());
    // Repaints so the list shows the name as it is typed.
    myList.repaint();
  }

  /** Shows the servers' bold names and the providers' actions for the selection anew. */
  private void dataChanged() {
    myList.repaint();
    for (Map.Entry<AnAction, AbstractButton> entry : myActionButtons.entrySet()) {
      // Each action gets a fresh event with its own presentation, so one action's enabled or
      // visible state can't leak into another's button.
      AnActionEvent event = createEvent();
      entry.getKey().update(event);
      AbstractButton button = entry.getValue();
      button.setEnabled(event.getPresentation().isEnabled());
      button.setVisible(event.getPresentation().isVisible());
      // Toggle buttons mirror the action's selected state for the current server.
      if (entry.getKey() instanceof ToggleAction) button.setSelected(((ToggleAction)entry.getKey()).isSelected(event));
    }
  }

  @NotNull
  private AnActionEvent createEvent() {
    // The data context answers only the project id. Any other data id gives null.
    return new AnActionEvent(dataId -> CommonDataKeys.PROJECT.getName().equals(dataId) ? myProject : null, "DeploymentSettings",
                             new Presentation());
  }
}
