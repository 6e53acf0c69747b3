package com.jetbrains.plugins.webDeployment.config;

import com.jetbrains.plugins.webDeployment.WDBundle;

import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How files reach a server: the access type, the login and the root folder on the server.
 */
public class FileTransferConfig extends RemoteCredentialsVerifiableHolder implements Cloneable {
  public enum Origin {
    Default
  }

  @NotNull private AccessType myAccessType = AccessType.SFTP;
  @NotNull private String myRootFolder = "/";
  @Nullable private String mySshPresentableId;
  private boolean mySavePassword;
  @NotNull private final AdvancedOptionsConfig myAdvancedOptions = new AdvancedOptionsConfig();

  @NotNull
  public AccessType getAccessType() {
    return myAccessType;
  }

  public void setAccessType(@NotNull AccessType accessType) {
    myAccessType = accessType;
  }

  @NotNull
  public String getRootFolder() {
    return myRootFolder;
  }

  public void setRootFolder(@NotNull String rootFolder) {
    myRootFolder = rootFolder;
  }

  @NotNull
  public AdvancedOptionsConfig getAdvancedOptions() {
    return myAdvancedOptions;
  }

  public boolean isConfiguredWithSshConfig() {
    return mySshPresentableId != null;
  }

  @Nullable
  public String getSshPresentableId() {
    return mySshPresentableId;
  }

  public void setSshPresentableId(@Nullable String sshPresentableId) {
    mySshPresentableId = sshPresentableId;
  }

  /**
   * False while the password is only typed for this session; such a password is dropped after a
   * failed login.
   */
  public boolean isSavePassword() {
    return mySavePassword;
  }

  public void setSavePassword(boolean savePassword) {
    mySavePassword = savePassword;
  }

  /**
   * Checks that need no file or network access: the server is offered for transfers only when this
   * passes.
   */
  @Nullable
  public String validateFast() {
    if (myAccessType.isProtocolBased() && !myRootFolder.startsWith("/")) {
      return WDBundle.message("root.path.not.absolute", myRootFolder);
    }
    return null;
  }

  /**
   * Checked before each transfer: the quick checks, then the connection settings (the key file is
   * read here).
   */
  @Nullable
  public String validateSlow(int timeout) throws TimeoutException {
    String result = validateFast();
    if (result != null || !myAccessType.isProtocolBased()) return result;
    ErrorMessageAndField error = verify(true, myAccessType.getTitle());
    return error != null ? error.getMessage() : null;
  }

  @Override
  public FileTransferConfig clone() {
    try {
      return (FileTransferConfig)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
