package com.jetbrains.plugins.webDeployment.ui.config.mappings;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurableTab;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurableTabProvider;
import com.jetbrains.plugins.webDeployment.ui.config.SharedDataHolder;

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
 * Lists the selected server's mappings (local path, deployment path on the server) and edits them in
 * the provider's shared holder.
 */
public class MappingsConfigurableTab implements DeploymentConfigurableTab {
  public static final String TITLE = "Mappings";

  @NotNull private final Project myProject;
  @NotNull private final DeploymentConfigurableTabProvider.ServerStateProvider myServerState;
  @NotNull private final SharedDataHolder mySharedData;
  private final DefaultTableModel myModel = new DefaultTableModel(new Object[]{"Local path", "Deployment path on server"}, 0);
  private boolean myLoading;

  public MappingsConfigurableTab(@NotNull Project project,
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
    return 1;
  }

  @NotNull
  public JComponent createComponent() {
    JTable table = new JTable(myModel);
    JButton add = new JButton("Add Mapping");
    add.addActionListener(e -> myModel.addRow(new Object[]{myProject.getBasePath(), "/"}));
    JButton remove = new JButton("Remove Mapping");
    remove.addActionListener(e -> {
      if (table.getSelectedRow() >= 0) myModel.removeRow(table.getSelectedRow());
    });
    myModel.addTableModelListener(e -> save());
    myServerState.addListener(e -> {
      load();
      add.setEnabled(myServerState.getServerId() != null);
    }, this);
    load();
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(add);
    buttons.add(remove);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(table), BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);
    return panel;
  }

  public void dispose() {
  }

  private void load() {
    Map<String, List<DeploymentPathMapping>> mappings = mySharedData.getUserData(MappingsConfigurableTabProvider.MAPPINGS);
    List<DeploymentPathMapping> list = mappings == null ? null : mappings.get(myServerState.getServerId());
    myLoading = true;
    myModel.setRowCount(0);
    if (list != null) {
      for (DeploymentPathMapping mapping : list) {
        myModel.addRow(new Object[]{mapping.getLocalPath(), mapping.getDeployPath()});
      }
    }
    myLoading = false;
  }

  private void save() {
    Map<String, List<DeploymentPathMapping>> mappings = mySharedData.getUserData(MappingsConfigurableTabProvider.MAPPINGS);
    String serverId = myServerState.getServerId();
    if (myLoading || mappings == null || serverId == null) return;
    List<DeploymentPathMapping> list = new ArrayList<>();
    for (int row = 0; row < myModel.getRowCount(); row++) {
      list.add(new DeploymentPathMapping(String.valueOf(myModel.getValueAt(row, 0)), String.valueOf(myModel.getValueAt(row, 1))));
    }
    mappings.put(serverId, list);
  }
}
