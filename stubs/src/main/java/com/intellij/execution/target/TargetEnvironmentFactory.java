// Stand-in for the IDE host: makes the requests of one run target and prepares its environment.
package com.intellij.execution.target;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;

public interface TargetEnvironmentFactory {
  @NotNull
  TargetPlatform getTargetPlatform();

  TargetEnvironmentConfiguration getTargetConfiguration();

  @NotNull
  TargetEnvironmentRequest createRequest();

  @NotNull
  TargetEnvironment prepareRemoteEnvironment(@NotNull TargetEnvironmentRequest request, @NotNull ProgressIndicator progress);
}
