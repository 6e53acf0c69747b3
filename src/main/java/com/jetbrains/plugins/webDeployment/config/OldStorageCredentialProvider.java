/*
 * Reads a server's user, password and passphrase from a source that predates the password store,
 * and any of the three may be null. The one built-in provider, FROM_SERVER_SETTINGS, reads all
 * three straight from the server's file transfer settings on each call, so it reports whatever
 * those settings hold at that moment.
 */
package com.jetbrains.plugins.webDeployment.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Credentials as kept before the password store: in the server's own settings.
 */
public interface OldStorageCredentialProvider {
  OldStorageCredentialProvider FROM_SERVER_SETTINGS = new OldStorageCredentialProvider() {
    @Override
    public String getUser(@NotNull WebServerConfig server) {
      return server.getFileTransferConfig().getUserName();
    }

    @Override
    public String getPassword(@NotNull WebServerConfig server) {
      return server.getFileTransferConfig().getPassword();
    }

    @Override
    public String getPassphrase(@NotNull WebServerConfig server) {
      return server.getFileTransferConfig().getPassphrase();
    }
  };

  @Nullable
  String getUser(@NotNull WebServerConfig server);

  @Nullable
  String getPassword(@NotNull WebServerConfig server);

  @Nullable
  String getPassphrase(@NotNull WebServerConfig server);
}
