/*
 * Shows one server's entries of type T as table rows and keeps the shared map in step with them.
 * load fills the model from the map's entry for the current server id. Every model change calls
 * save, which turns all rows back into items through fromRow and replaces that entry. Subclasses
 * supply the column names, how many leading columns can be edited, the add buttons with their
 * rows, and the conversions. The ServerStateProvider's listeners reload the table on each change
 * of the selected server.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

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
 * A table of the selected server's entries, from the map under the key in the provider's shared
 * holder. Each edit writes the rows back to the map; apply of the provider stores them.
 */
public abstract class ServerPathsTab<T> implements DeploymentConfigurableTab {
  @NotNull protected final Project myProject;
  @NotNull private final DeploymentConfigurableTabProvider.ServerStateProvider myServerState;
  @NotNull private final SharedDataHolder mySharedData;
  @NotNull private final Key<Map<String, List<T>>> myKey;
  private final DefaultTableModel myModel;
  private boolean myLoading;

  protected ServerPathsTab(@NotNull Project project,
                           @NotNull DeploymentConfigurableTabProvider.ServerStateProvider serverStateProvider,
                           @NotNull SharedDataHolder sharedData,
                           @NotNull Key<Map<String, List<T>>> key,
                           int editableColumns,
                           String... columns) {
    myProject = project;
    myServerState = serverStateProvider;
    mySharedData = sharedData;
    myKey = key;
    myModel = new DefaultTableModel(columns, 0) {
      @Override
      public boolean isCellEditable(int row, int column) {
        // Only the first editableColumns columns accept edits. For example, 1 leaves column 0
        // editable and the rest read-only.
        return column < editableColumns;
      }
    };
  }

  /** The row that each add button adds, by the button's text. */
  @NotNull
  protected abstract Map<String, Object[]> getNewRows();

  @NotNull
  protected abstract Object[] toRow(@NotNull T item);

  @NotNull
  protected abstract T fromRow(@NotNull Object[] row);

  @NotNull
  public JComponent createComponent() {
    JTable table = new JTable(myModel);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    getNewRows().forEach((text, row) -> {
      JButton add = new JButton(text);
      add.addActionListener(e -> myModel.addRow(row));
      // On each state change a button is enabled only if a server is selected.
      myServerState.addListener(e -> add.setEnabled(myServerState.getServerId() != null), this);
      buttons.add(add);
    });
    JButton remove = new JButton("Remove Row");
    remove.addActionListener(e -> {
      if (table.getSelectedRow() >= 0) myModel.removeRow(table.getSelectedRow());
    });
    buttons.add(remove);
    // Every add, remove or edit fires a model event, so changes reach the map right away.
    myModel.addTableModelListener(e -> save());
    // Reloads on each change of the selected server, and once now for the current one.
    myServerState.addListener(e -> load(), this);
    load();
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(table), BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);
    return panel;
  }

  public void dispose() {
  }

  private void load() {
    Map<String, List<T>> data = mySharedData.getUserData(myKey);
    // With no map, or no entry for the server, the table stays empty.
    List<T> items = data == null ? null : data.get(myServerState.getServerId());
    // Clearing and adding rows fire model events, and the flag stops save from writing a
    // half-filled list back during the reload.
    myLoading = true;
    myModel.setRowCount(0);
    if (items != null) {
      for (T item : items) myModel.addRow(toRow(item));
    }
    myLoading = false;
  }

  private void save() {
    Map<String, List<T>> data = mySharedData.getUserData(myKey);
    String serverId = myServerState.getServerId();
    // Nothing is written while loading, while the holder has no map under the key, or while no
    // server is selected.
    if (myLoading || data == null || serverId == null) return;
    List<T> items = new ArrayList<>();
    for (int row = 0; row < myModel.getRowCount(); row++) {
      Object[] values = new Object[myModel.getColumnCount()];
      for (int column = 0; column < values.length; column++) values[column] = myModel.getValueAt(row, column);
      items.add(fromRow(values));
    }
    // Replaces the whole list, so removed rows drop out of the map as well.
    data.put(serverId, items);
  }
}
