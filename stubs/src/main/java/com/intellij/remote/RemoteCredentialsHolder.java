// Stand-in for the IDE host: remote credentials kept in plain fields.
package com.intellij.remote;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds SSH login data in plain settable fields, starting at port 22 with password login.
 * isUseKeyPair is true only for KEY_PAIR, and copyFrom overwrites all eight fields from another
 * RemoteCredentials.
 */
public class RemoteCredentialsHolder implements RemoteCredentials {
  private String myHost;
  private int myPort = 22;
  private String myUserName;
  private String myPassword;
  private String myPassphrase;
  private AuthType myAuthType = AuthType.PASSWORD;
  private String myPrivateKeyFile;
  private boolean myAnonymous;

  @Override
  public String getHost() {
    return myHost;
  }

  public void setHost(String host) {
    myHost = host;
  }

  @Override
  public int getPort() {
    return myPort;
  }

  public void setPort(int port) {
    myPort = port;
  }

  @Nullable
  @Override
  public String getUserName() {
    return myUserName;
  }

  public void setUserName(@Nullable String userName) {
    myUserName = userName;
  }

  @Nullable
  @Override
  public String getPassword() {
    return myPassword;
  }

  public void setPassword(@Nullable String password) {
    myPassword = password;
  }

  @Nullable
  @Override
  public String getPassphrase() {
    return myPassphrase;
  }

  public void setPassphrase(@Nullable String passphrase) {
    myPassphrase = passphrase;
  }

  @NotNull
  @Override
  public AuthType getAuthType() {
    return myAuthType;
  }

  public void setAuthType(@NotNull AuthType authType) {
    myAuthType = authType;
  }

  @Nullable
  @Override
  public String getPrivateKeyFile() {
    return myPrivateKeyFile;
  }

  public void setPrivateKeyFile(@Nullable String privateKeyFile) {
    myPrivateKeyFile = privateKeyFile;
  }

  @Override
  public boolean isAnonymous() {
    return myAnonymous;
  }

  public void setAnonymous(boolean anonymous) {
    myAnonymous = anonymous;
  }

  public boolean isUseKeyPair() {
    return myAuthType == AuthType.KEY_PAIR;
  }

  public void copyFrom(@NotNull RemoteCredentials from) {
    myHost = from.getHost();
    myPort = from.getPort();
    myUserName = from.getUserName();
    myPassword = from.getPassword();
    myPassphrase = from.getPassphrase();
    myAuthType = from.getAuthType();
    myPrivateKeyFile = from.getPrivateKeyFile();
    myAnonymous = from.isAnonymous();
  }
}
