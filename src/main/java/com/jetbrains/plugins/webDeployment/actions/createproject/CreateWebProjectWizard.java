/*
 * Builds a one-page dialog on DialogWrapper: the constructor fills the server combo with the
 * configured servers plus a sentinel string for a new SFTP server and enables the SFTP fields only
 * for that sentinel. doValidate checks the input, and doOKAction makes or picks the server and
 * downloads the files under a modal progress. If the download reports an error, the dialog stays
 * open and nothing is saved. Otherwise the dialog closes, a new server is stored with its
 * credentials, and the local folder is opened as a project with that server as default and one
 * path mapping.
 */
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.platform.PlatformProjectOpenProcessor;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;

import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a project from files on a web server: the user picks a deployment server from the server
 * list or enters SFTP connection settings, a folder on the server and an empty local folder. Finish
 * downloads the folder's files into the local folder, keeps the server with a mapping of the two
 * folders for the new project, and opens it.
 */
public class CreateWebProjectWizard extends DialogWrapper {
  /**
   * Selection is compared with this constant by identity, which holds because this very instance
   * is added to the combo.
   */
  public static final String NEW_SFTP_SERVER = "New SFTP server";

  @NotNull private final Object myProjectOrComponent;
  /**
   * Holds WebServerConfig items and the sentinel string, hence the Object item type.
   */
  private final JComboBox<Object> myServerCombo = new JComboBox<>();
  private final JTextField myHostField = new JTextField(20);
  private final JTextField myPortField = new JTextField("22");
  private final JTextField myUserField = new JTextField();
  private final JPasswordField myPasswordField = new JPasswordField();
  private final JTextField myRemoteFolderField = new JTextField("/");
  private final JTextField myLocalFolderField = new JTextField();

  private CreateWebProjectWizard(@NotNull Object projectOrComponent) {
    // DialogWrapper gets a parent project only when one is open; with a component the dialog has
    // none.
    super(projectOrComponent instanceof Project ? (Project)projectOrComponent : null);
    myProjectOrComponent = projectOrComponent;
    for (WebServerConfig server : WebServersConfigManager.getInstance(getProject()).getServers(true)) {
      myServerCombo.addItem(server);
    }
    myServerCombo.addItem(NEW_SFTP_SERVER);
    myServerCombo.addActionListener(e -> updateSftpFields());
    // Sets the fields' state for the first selection, since the listener fires only on later
    // changes.
    updateSftpFields();
    setTitle("Create New Project from Web Server");
    setOKButtonText("Finish");
    // Builds the dialog, which calls createCenterPanel, so the fields and combo must be ready
    // first.
    init();
  }

  /**
   * @param projectOrComponent the open project, or with none (as on the welcome screen) the component the wizard is called from
   */
  @NotNull
  public static CreateWebProjectWizard createInstance(@NotNull Object projectOrComponent) {
    return new CreateWebProjectWizard(projectOrComponent);
  }

  @Nullable
  private Project getProject() {
    return myProjectOrComponent instanceof Project ? (Project)myProjectOrComponent : null;
  }

  private void updateSftpFields() {
    boolean enabled = myServerCombo.getSelectedItem() == NEW_SFTP_SERVER;
    for (JComponent field : new JComponent[]{myHostField, myPortField, myUserField, myPasswordField}) {
      field.setEnabled(enabled);
    }
  }

  @Override
  protected JComponent createCenterPanel() {
    // Zero rows lets the grid grow as needed in two columns, so each label sits left of its field.
    JPanel panel = new JPanel(new GridLayout(0, 2, 6, 4));
    Object[] rows = {"Deployment server:", myServerCombo, "SFTP host:", myHostField, "Port:", myPortField, "User name:", myUserField,
      "Password:", myPasswordField, "Remote folder (under the server's root):", myRemoteFolderField, "Empty local folder:",
      myLocalFolderField};
    for (Object row : rows) {
      // The rows alternate: strings become labels and the rest are added as they are.
      panel.add(row instanceof String ? new JLabel((String)row) : (JComponent)row);
    }
    return panel;
  }

  @Override
  protected ValidationInfo doValidate() {
    if (myServerCombo.getSelectedItem() == NEW_SFTP_SERVER) {
      if (myHostField.getText().isBlank()) return new ValidationInfo("Enter the SFTP host", myHostField);
      // Between one and five digits after trimming are accepted: "22" passes, while "" and
      // "123456" are rejected.
      if (!myPortField.getText().trim().matches("\\d{1,5}")) return new ValidationInfo("Enter a port number", myPortField);
    }
    if (myLocalFolderField.getText().isBlank()) return new ValidationInfo("Choose the local folder", myLocalFolderField);
    // File.list gives null when the path does not exist or is not a folder, so only a folder that
    // already has entries is rejected.
    String[] children = new File(myLocalFolderField.getText().trim()).list();
    if (children != null && children.length > 0) return new ValidationInfo("The local folder is not empty", myLocalFolderField);
    return null;
  }

  @Override
  protected void doOKAction() {
    Object selected = myServerCombo.getSelectedItem();
    WebServerConfig server;
    if (selected == NEW_SFTP_SERVER) {
      // A new server is named after its host.
      server = new WebServerConfig(WebServerConfig.getNextId(), myHostField.getText().trim());
      FileTransferConfig transfer = server.getFileTransferConfig();
      transfer.setAccessType(AccessType.SFTP);
      transfer.setHost(myHostField.getText().trim());
      transfer.setPort(Integer.parseInt(myPortField.getText().trim()));
      transfer.setUserName(myUserField.getText().trim());
      transfer.setPassword(new String(myPasswordField.getPassword()));
      // With root "/", the remote folder field is resolved from the server's file system root.
      transfer.setRootFolder("/");
    }
    else {
      server = (WebServerConfig)selected;
      PublishUtils.ensureAuthSpecified(server, myProjectOrComponent, false);
    }
    String remoteFolder = myRemoteFolderField.getText().trim();
    // Made absolute so the download, the project opening and the mapping all use the same full
    // path.
    File localFolder = new File(myLocalFolderField.getText().trim()).getAbsoluteFile();
    String error;
    try {
      // Runs download under a cancellable modal progress and returns its error message; an
      // IOException from it is caught below.
      error = ProgressManager.getInstance().runProcessWithProgressSynchronously(
        () -> download(server, remoteFolder, localFolder), "Downloading Files", true, getProject());
    }
    catch (IOException e) {
      error = "Cannot download the files: " + PublishUtils.getMessage(e, true);
    }
    // Returning before super.doOKAction keeps the dialog open, and no server, credentials or
    // project are saved.
    if (error != null) {
      Messages.showErrorDialog(getProject(), error, getTitle());
      return;
    }
    super.doOKAction();

    // Only a new server is stored: its credentials are saved first, then it joins the project's
    // server list.
    if (selected == NEW_SFTP_SERVER) {
      WebDeploymentCredentialHelper.saveCredentials(server, server.getFileTransferConfig().getUserName(),
                                                    server.getFileTransferConfig().getPassword(), false);
      WebServersConfigManager.getInstance(getProject()).addServer(server);
    }
    // The local folder is refreshed into the virtual file system so the opened project sees the
    // downloaded files.
    Project project = PlatformProjectOpenProcessor.getInstanceIfItExists()
      .doOpenProject(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(localFolder));
    // The settings belong to the newly opened project, not to the project the wizard was called
    // from.
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    publishConfig.setDefaultServerIdAndName(server.getId(), server.getName());
    // One mapping from the local folder with '/' separators to the remote folder as typed, which
    // is relative to the server's root; for example C:\work\site maps to "C:/work/site".
    publishConfig.setPathMappings(server.getId(), List.of(
      new DeploymentPathMapping(localFolder.getPath().replace(File.separatorChar, '/'), remoteFolder)));
  }

  /**
   * Copies the server folder with all it holds into the local folder; the message when the folder is
   * not on the server, and then nothing is written.
   */
  @Nullable
  private String download(@NotNull WebServerConfig server, @NotNull String remoteFolder, @NotNull File localFolder) throws IOException {
    // The connection uses the progress indicator of the running progress, since download runs
    // inside it.
    RemoteConnection connection = RemoteConnectionManager.getInstance().openConnection(
      ConnectionOwnerFactory.createConnectionOwner(myProjectOrComponent), getTitle(), server, FileTransferConfig.Origin.Default,
      null, ProgressManager.getInstance().getProgressIndicator());
    try {
      // The typed folder is joined onto the server's root folder.
      WebServerConfig.RemotePath path =
        new WebServerConfig.RemotePath(DeploymentPathUtils.join(server.getFileTransferConfig().getRootFolder(), remoteFolder));
      FileObject remote = server.findFile(connection.getFileSystem(), path);
      // isFolder is false for a missing path as well, so the message is returned before anything
      // is written.
      if (!remote.isFolder()) return "Folder " + path + " does not exist on " + server.getName();
      // Commons VFS copyFrom with SELECT_ALL copies the server folder and every descendant into
      // the local folder.
      VFS.getManager().toFileObject(localFolder).copyFrom(remote, Selectors.SELECT_ALL);
      return null;
    }
    finally {
      // Released in finally, so the connection is freed on success, on the missing-folder return
      // and on exceptions.
      connection.release();
    }
  }
}
