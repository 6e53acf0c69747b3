// Stand-in for the IDE host: a prepared run target, which runs processes for the request it was made for.
package com.intellij.execution.target;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;

public abstract class TargetEnvironment {
  protected TargetEnvironment(@NotNull TargetEnvironmentRequest request) {
  }

  @NotNull
  public abstract TargetPlatform getRemotePlatform();

  @NotNull
  public abstract Process createProcess(@NotNull TargetedCommandLine commandLine, @NotNull ProgressIndicator progress) throws Exception;
}
