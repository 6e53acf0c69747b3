// Stand-in for the IDE host: a user name and password.
package com.intellij.credentialStore;

import java.util.Objects;

public final class Credentials {
  private final String myUserName;
  private final String myPassword;

  public Credentials(String userName, String password) {
    myUserName = userName;
    myPassword = password;
  }

  public String getUserName() {
    return myUserName;
  }

  public String getPasswordAsString() {
    return myPassword;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Credentials && Objects.equals(myUserName, ((Credentials)o).myUserName) &&
           Objects.equals(myPassword, ((Credentials)o).myPassword);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myUserName, myPassword);
  }
}
