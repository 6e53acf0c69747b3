// Stand-in for the IDE host: the settings of an SSH login, kept in fields.
package com.intellij.remote;

public class RemoteCredentialsHolder implements RemoteCredentials {
  private String myHost;
  private int myPort = 22;
  private String myUserName;
  private String myPassword;
  private String myPassphrase;
  private String myPrivateKeyFile;
  private AuthType myAuthType = AuthType.PASSWORD;
  private boolean myAnonymous;

  public String getHost() { return myHost; }
  public void setHost(String host) { myHost = host; }
  public int getPort() { return myPort; }
  public void setPort(int port) { myPort = port; }
  public String getUserName() { return myUserName; }
  public void setUserName(String userName) { myUserName = userName; }
  public String getPassword() { return myPassword; }
  public void setPassword(String password) { myPassword = password; }
  public String getPassphrase() { return myPassphrase; }
  public void setPassphrase(String passphrase) { myPassphrase = passphrase; }
  public String getPrivateKeyFile() { return myPrivateKeyFile; }
  public void setPrivateKeyFile(String privateKeyFile) { myPrivateKeyFile = privateKeyFile; }
  public AuthType getAuthType() { return myAuthType; }
  public void setAuthType(AuthType authType) { myAuthType = authType; }
  public boolean isAnonymous() { return myAnonymous; }
  public void setAnonymous(boolean anonymous) { myAnonymous = anonymous; }

  public boolean isUseKeyPair() {
    return myAuthType == AuthType.KEY_PAIR;
  }

  public void copyFrom(RemoteCredentials from) {
    myHost = from.getHost();
    myPort = from.getPort();
    myUserName = from.getUserName();
    myPassword = from.getPassword();
    myPassphrase = from.getPassphrase();
    myPrivateKeyFile = from.getPrivateKeyFile();
    myAuthType = from.getAuthType();
    myAnonymous = from.isAnonymous();
  }
}
