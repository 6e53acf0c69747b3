// Stand-in for the IDE host: what a credential is stored under in the password store.
package com.intellij.credentialStore;

public final class CredentialAttributes {
  private final String myServiceName;
  private final String myUserName;
  private final boolean myPasswordMemoryOnly;

  public CredentialAttributes(String serviceName, String userName, Class<?> requestor, boolean isPasswordMemoryOnly) {
    myServiceName = serviceName;
    myUserName = userName;
    myPasswordMemoryOnly = isPasswordMemoryOnly;
  }

  public String getServiceName() {
    return myServiceName;
  }

  public String getUserName() {
    return myUserName;
  }

  public boolean isPasswordMemoryOnly() {
    return myPasswordMemoryOnly;
  }
}
