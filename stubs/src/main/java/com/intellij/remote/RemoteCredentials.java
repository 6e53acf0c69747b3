// Stand-in for the IDE host: the settings of an SSH login.
package com.intellij.remote;

public interface RemoteCredentials {
  String getHost();

  int getPort();

  String getUserName();

  String getPassword();

  String getPassphrase();

  String getPrivateKeyFile();

  AuthType getAuthType();

  boolean isAnonymous();
}
