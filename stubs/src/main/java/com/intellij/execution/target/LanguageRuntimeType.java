// Stand-in for the IDE host: a language runtime on a run target. Its Introspectable asks the target
// about itself (platform, environment variables, scripts) while the runtime is being set up.
package com.intellij.execution.target;

import com.intellij.execution.process.ProcessOutput;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class LanguageRuntimeType {
  public abstract static class Introspectable {
    @NotNull
    public abstract CompletableFuture<TargetPlatform> getTargetPlatform();

    @NotNull
    public abstract CompletableFuture<String> promiseEnvironmentVariable(@NotNull String varName);

    @NotNull
    public abstract CompletableFuture<ProcessOutput> promiseExecuteScript(@NotNull List<String> script);
  }
}
