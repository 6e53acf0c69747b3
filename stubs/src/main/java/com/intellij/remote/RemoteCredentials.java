// Stand-in for the IDE host: what it takes to log in to a remote host over SSH.
package com.intellij.remote;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RemoteCredentials {
  String getHost();

  int getPort();

  @Nullable
  String getUserName();

  @Nullable
  String getPassword();

  @Nullable
  String getPassphrase();

  @NotNull
  AuthType getAuthType();

  @Nullable
  String getPrivateKeyFile();

  boolean isAnonymous();
}
