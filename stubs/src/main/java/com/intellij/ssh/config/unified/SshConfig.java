// Stand-in for the IDE host: one SSH configuration the user keeps in the IDE (host, port, user and how
// to log in with a password), named "user@host:port".
package com.intellij.ssh.config.unified;

import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteCredentialsHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.UUID;

public class SshConfig {
  private final String myId = UUID.randomUUID().toString();
  private String myHost = "";
  private int myPort = 22;
  private String myUsername = "";
  private String myPassword;

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public String getName() {
    return myUsername + "@" + myHost + ":" + myPort;
  }

  public void setHost(@NotNull String host) {
    myHost = host;
  }

  public void setPort(int port) {
    myPort = port;
  }

  public void setUsername(@NotNull String username) {
    myUsername = username;
  }

  public void setPassword(@Nullable String password) {
    myPassword = password;
  }

  /** A copy of the login data, which later changes to this configuration leave alone. */
  @NotNull
  public RemoteCredentials copyToCredentials() {
    RemoteCredentialsHolder credentials = new RemoteCredentialsHolder();
    credentials.setHost(myHost);
    credentials.setPort(myPort);
    credentials.setUserName(myUsername);
    credentials.setPassword(myPassword);
    return credentials;
  }
}
