package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the selected server's excluded local and remote paths and edits them in the provider's
 * shared holder.
 */
public class ExcludedPathsConfigurableTab implements DeploymentConfigurableTab {
  public static final String TITLE = "Excluded Paths";
  private static final String LOCAL = "local";
  private static final String REMOTE = "on server";

  @NotNull private final Project myProject;
  @NotNull private final DeploymentConfigurableTabProvider.ServerStateProvider myServerState;
  @NotNull private final SharedDataHolder mySharedData;
  private final DefaultTableModel myModel = new DefaultTableModel(new Object[]{"Excluded path", "Where"}, 0) {
    @Override
    public boolean isCellEditable(int row, int column) {
      return column == 0;
    }
  };
  private boolean myLoading;

  public ExcludedPathsConfigurableTab(@NotNull Project project,
                                      @NotNull DeploymentConfigurableTabProvider.ServerStateProvider serverStateProvider,
                                      @NotNull SharedDataHolder sharedData) {
    myProject = project;
    myServerState = serverStateProvider;
    mySharedData = sharedData;
  }

  @NotNull
  public String getTitle() {
    return TITLE;
  }

  public int getIndex() {
    return 2;
  }

  @NotNull
  public JComponent createComponent() {
    JTable table = new JTable(myModel);
    JButton addLocal = new JButton("Add Local Path");
    addLocal.addActionListener(e -> myModel.addRow(new Object[]{myProject.getBasePath(), LOCAL}));
    JButton addRemote = new JButton("Add Remote Path");
    addRemote.addActionListener(e -> myModel.addRow(new Object[]{"/", REMOTE}));
    JButton remove = new JButton("Remove Path");
    remove.addActionListener(e -> {
      if (table.getSelectedRow() >= 0) myModel.removeRow(table.getSelectedRow());
    });
    myModel.addTableModelListener(e -> save());
    myServerState.addListener(e -> {
      load();
      addLocal.setEnabled(myServerState.getServerId() != null);
      addRemote.setEnabled(myServerState.getServerId() != null);
    }, this);
    load();
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(addLocal);
    buttons.add(addRemote);
    buttons.add(remove);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(table), BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);
    return panel;
  }

  public void dispose() {
  }

  private void load() {
    Map<String, List<ExcludedPath>> paths = mySharedData.getUserData(ExcludedPathsConfigurableTabProvider.EXCLUDED_PATHS);
    List<ExcludedPath> list = paths == null ? null : paths.get(myServerState.getServerId());
    myLoading = true;
    myModel.setRowCount(0);
    if (list != null) {
      for (ExcludedPath path : list) {
        myModel.addRow(new Object[]{path.getLocalPath(), path.isLocal() ? LOCAL : REMOTE});
      }
    }
    myLoading = false;
  }

  private void save() {
    Map<String, List<ExcludedPath>> paths = mySharedData.getUserData(ExcludedPathsConfigurableTabProvider.EXCLUDED_PATHS);
    String serverId = myServerState.getServerId();
    if (myLoading || paths == null || serverId == null) return;
    List<ExcludedPath> list = new ArrayList<>();
    for (int row = 0; row < myModel.getRowCount(); row++) {
      list.add(new ExcludedPath(String.valueOf(myModel.getValueAt(row, 0)), LOCAL.equals(myModel.getValueAt(row, 1))));
    }
    paths.put(serverId, list);
  }
}
