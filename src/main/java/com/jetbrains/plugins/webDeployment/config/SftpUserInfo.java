/*
 * Supplies JSch with the credentials and user prompts for an SFTP session. Secrets come from the
 * transfer config, and yes/no questions and messages go to the connection owner along with the
 * title and the optional progress indicator. Password and passphrase prompts are always accepted,
 * so JSch goes on to read the stored values. Keyboard-interactive requests are answered only when
 * they are a single hidden password prompt. Two instances are equal when both configs match.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.text.StringUtil;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.jetbrains.plugins.webDeployment.ConnectionOwner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SftpUserInfo implements UserInfo, UIKeyboardInteractive {
  private static final Logger LOG = Logger.getInstance(SftpUserInfo.class.getName());
  @NotNull private final WebServerConfig myServerConfig;
  @NotNull private final FileTransferConfig myConfig;
  @NotNull private final ConnectionOwner myConnectionOwner;
  @NotNull private final String myTitle;
  /**
   * May be null; it is passed on unchanged to the connection owner.
   */
  @Nullable private final ProgressIndicator myProgressIndicator;

  public SftpUserInfo(@NotNull FileTransferConfig config,
                      @NotNull ConnectionOwner connectionOwner,
                      @NotNull String title,
                      @NotNull WebServerConfig serverConfig,
                      @Nullable ProgressIndicator progressIndicator) {
    myConfig = config;
    myConnectionOwner = connectionOwner;
    myTitle = title;
    myServerConfig = serverConfig;
    myProgressIndicator = progressIndicator;
  }

  public String getPassphrase() {
    return myConfig.getPassphrase();
  }

  public String getPassword() {
    // A null password becomes an empty string; the passphrase is returned as stored.
    return StringUtil.notNullize(myConfig.getPassword());
  }

  public boolean promptPassword(String message) {
    // Returning true lets JSch go on to call getPassword; returning false would cancel password
    // authentication.
    return true;
  }

  public boolean promptPassphrase(String message) {
    return true;
  }

  public boolean promptYesNo(String message) {
    // The owner's answer is returned to JSch unchanged, so a host-key question is decided by the
    // owner.
    return myConnectionOwner.promptYesNo(message, myTitle, myProgressIndicator);
  }

  public void showMessage(String message) {
    myConnectionOwner.showMessage(message, myTitle, myServerConfig, myProgressIndicator);
  }

  @Override
  public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
    // The request must be exactly one prompt mentioning "password" in any case, with echo off. The
    // answer comes from the server config's transfer settings rather than myConfig, and it is the
    // passphrase when key pair authentication is on.
    if (prompt.length == 1 && StringUtil.containsIgnoreCase(prompt[0], "password") && !echo[0]) {
      return new String[]{
        myServerConfig.getFileTransferConfig().isUseKeyPair()
        ? myServerConfig.getFileTransferConfig().getPassphrase()
        : myServerConfig.getFileTransferConfig().getPassword()
      };
    }
    else {
      // Logs every part of the request so that unanswered prompts can be seen in the log.
      StringBuilder msg = new StringBuilder("Unsupported keyboard interactive request: ");
      msg.append("destination=\"").append(destination).append("\", ");
      msg.append("name=\"").append(name).append("\", ");
      msg.append("instruction=\"").append(instruction).append("\", ");
      if (prompt.length > 0) {
        msg.append("prompt=[\"").append(StringUtil.join(prompt, "\",\"")).append("\"]");
      }
      else {
        msg.append("prompt=[]");
      }
      LOG.warn(msg.toString());
      // Returning null gives JSch no responses for this request.
      return null;
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SftpUserInfo that = (SftpUserInfo)o;

    // The connection owner, title and progress indicator are ignored, so instances built for the
    // same two configs are equal and hash alike.
    if (!myConfig.equals(that.myConfig)) return false;
    if (!myServerConfig.equals(that.myServerConfig)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myServerConfig.hashCode();
    result = 31 * result + myConfig.hashCode();
    return result;
  }
}
