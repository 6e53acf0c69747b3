/*
 * Helpers shared by publish actions: they read the selected local files from an action event, test
 * whether a server maps a local path, ask the user to pick a server, and scan selected roots into
 * transfer operations. scanFiles feeds every root through DeploymentPathUtils.processOutgoing into
 * one operation list and one error collector. chooseServer answers asynchronously through an
 * AsyncResult because its dialog runs later on the Swing event thread.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PublishActionUtil {
  private PublishActionUtil() {
  }

  /**
   * The selected local files, or null when the selection has none.
   */
  @Nullable
  public static VirtualFile[] getVirtualFiles(@NotNull AnActionEvent e) {
    VirtualFile[] files = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(e.getDataContext());
    // An empty selection gives null as well, so callers need to check only for null.
    return files != null && files.length > 0 ? files : null;
  }

  /**
   * True when the server maps the local path and does not exclude it.
   */
  public static boolean checkMapping(@NotNull PublishConfig publishConfig, @NotNull WebServerConfig server, @NotNull String localPath,
                                     boolean requireExisting) {
    // Only the first part of the nearest mapping's pair is tested; any non-null first part means
    // the path is mapped.
    return publishConfig.getNearestMappingForLocal(localPath, false, true, requireExisting, server).getFirst() != null;
  }

  /**
   * Asks which of the servers to use; the result is set once one is picked.
   */
  @NotNull
  public static AsyncResult<Deployable> chooseServer(@NotNull PublishConfig publishConfig, @NotNull Collection<Deployable> servers,
                                                     @NotNull AnActionEvent e, @NotNull String title) {
    AsyncResult<Deployable> result = new AsyncResult<>();
    // The dialog is shown later on the event thread, so the AsyncResult is returned before the
    // user chooses.
    SwingUtilities.invokeLater(() -> {
      Deployable[] choices = servers.toArray(new Deployable[0]);
      String[] names = new String[choices.length];
      for (int i = 0; i < choices.length; i++) names[i] = choices[i].getName();
      // The first server's name is preselected.
      Object chosen = JOptionPane.showInputDialog(null, title, title, JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
      // The chosen name is matched back to its server by equality; on cancel the dialog gives
      // null, nothing matches, and the result is never set done.
      for (int i = 0; i < choices.length; i++) {
        if (names[i].equals(chosen)) result.setDone(choices[i]);
      }
    });
    return result;
  }

  @NotNull
  public static TransferTask.ResultWithErrors scanFiles(@NotNull ExecutionContext context, @NotNull Collection<VirtualFile> roots) {
    List<TransferOperation> result = new ArrayList<>();
    DeploymentPathUtils.ErrorsAndExclusions errors = new DeploymentPathUtils.ErrorsAndExclusions();
    // All roots add to the same list and error collector, so the result holds every root's
    // operations and errors together.
    for (VirtualFile root : roots) {
      DeploymentPathUtils.processOutgoing(new File(root.getPath()), context, result, errors);
    }
    return new TransferTask.ResultWithErrors(result, errors);
  }
}
