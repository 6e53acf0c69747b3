package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.ProgressIndicator;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Whoever a connection is opened for: asks the user the login's questions and shows its messages.
 */
public interface ConnectionOwner {
  boolean promptYesNo(@NotNull String message, @NotNull String title, @Nullable ProgressIndicator indicator);

  void showMessage(@NotNull String message, @NotNull String title, @Nullable WebServerConfig config, @Nullable ProgressIndicator indicator);

  @Nullable
  String getHash();

  void registerDisposable(@Nullable Disposable disposable);
}
