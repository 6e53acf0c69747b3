package com.jetbrains.plugins.webDeployment.connections;

import com.intellij.openapi.progress.ProgressIndicator;
import com.jetbrains.plugins.webDeployment.ConnectionOwner;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.SftpUserInfo;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.sftp.IdentityInfo;
import org.apache.commons.vfs2.provider.sftp.SftpFileProvider;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens server file systems: SFTP through Commons VFS on JSch. The login's questions go to the
 * connection owner.
 */
public final class RemoteConnectionManager {
  private static final RemoteConnectionManager ourInstance = new RemoteConnectionManager();
  private DefaultFileSystemManager myManager;

  public static RemoteConnectionManager getInstance() {
    return ourInstance;
  }

  private synchronized DefaultFileSystemManager getManager() throws FileSystemException {
    if (myManager == null) {
      DefaultFileSystemManager manager = new DefaultFileSystemManager();
      manager.addProvider("sftp", new SftpFileProvider());
      manager.init();
      myManager = manager;
    }
    return myManager;
  }

  /**
   * Logs in and opens the server's file system.
   *
   * @param config the transfer settings to use instead of the server's own, or null
   */
  @NotNull
  public RemoteConnection openConnection(@NotNull ConnectionOwner owner, @NotNull String title, @NotNull WebServerConfig server,
                                         @NotNull FileTransferConfig.Origin origin, @Nullable FileTransferConfig config,
                                         @Nullable ProgressIndicator indicator) throws FileSystemException {
    FileTransferConfig transferConfig = config != null ? config : server.getFileTransferConfig();
    FileSystemOptions options = new FileSystemOptions();
    SftpFileSystemConfigBuilder builder = SftpFileSystemConfigBuilder.getInstance();
    builder.setUserInfo(options, new SftpUserInfo(transferConfig, owner, title, server, indicator));
    builder.setStrictHostKeyChecking(options, "ask");
    builder.setUserDirIsRoot(options, false);
    builder.setSessionTimeout(options, Duration.ofSeconds(30));
    if (transferConfig.isUseKeyPair()) {
      builder.setIdentityProvider(options, new IdentityInfo(new File(transferConfig.getPrivateKeyFile())));
    }
    String user = URLEncoder.encode(transferConfig.getUserName(), StandardCharsets.UTF_8);
    String uri = "sftp://" + user + "@" + transferConfig.getHost() + ":" + transferConfig.getPort() + "/";
    DefaultFileSystemManager manager = getManager();
    // resolving the root opens the session, so a failed login shows here
    FileObject root;
    try {
      root = manager.resolveFile(uri, options);
    }
    catch (FileSystemException e) {
      // a login given up because the progress was cancelled is a cancel, not a failure
      if (indicator != null) indicator.checkCanceled();
      throw e;
    }
    return new RemoteConnection(manager, root.getFileSystem());
  }
}
