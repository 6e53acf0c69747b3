package com.jetbrains.plugins.webDeployment;

import com.intellij.credentialStore.Credentials;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jcraft.jsch.JSchException;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PublishUtils {
  private PublishUtils() {
  }

  /**
   * Makes sure the login has its password: one typed for this session stays, else the one saved in
   * the password store is taken. False when there is none.
   */
  public static boolean ensureAuthSpecified(@NotNull WebServerConfig server, @Nullable Object projectOrComponent, boolean forceReload) {
    FileTransferConfig config = server.getFileTransferConfig();
    if (!config.getAccessType().isProtocolBased() || config.isAnonymous() || config.isUseKeyPair()) return true;
    if (!forceReload && config.getPassword() != null) return true;
    kotlin.Pair<Credentials, Boolean> stored = WebDeploymentCredentialHelper.getCredentialsAndMemoryOnlyStatus(server, false);
    Credentials credentials = stored.getFirst();
    if (credentials == null || credentials.getPasswordAsString() == null) return false;
    config.setPassword(credentials.getPasswordAsString());
    config.setSavePassword(!stored.getSecond());
    return true;
  }

  public static boolean isAuthFail(@NotNull Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof JSchException && t.getMessage() != null &&
          (t.getMessage().startsWith("Auth fail") || t.getMessage().startsWith("Auth cancel"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Drops a password that was only typed for this session, so that a wrong one is not tried again.
   */
  public static void clearPasswordIfNotStored(@NotNull FileTransferConfig config) {
    if (!config.isSavePassword()) {
      config.setPassword(null);
    }
  }

  /**
   * The exception's message, with the message of its root cause added when details are asked for.
   */
  @NotNull
  public static String getMessage(@NotNull Throwable e, boolean withDetails) {
    String message = StringUtil.notNullize(e.getMessage());
    Throwable cause = e;
    while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
    if (withDetails && cause != e && !StringUtil.isEmpty(cause.getMessage()) && !message.contains(cause.getMessage())) {
      message = message.isEmpty() ? cause.getMessage() : message + " (" + cause.getMessage() + ")";
    }
    return message;
  }

  public static void notifyWithBalloon(@Nullable String title, @NotNull String message, @NotNull NotificationType type,
                                       @Nullable NotificationListener listener, @NotNull Project project, @NotNull String anchor) {
    Notifications.Bus.notify(new Notification(anchor, StringUtil.notNullize(title), message, type, listener), project);
  }
}
