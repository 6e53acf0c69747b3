package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Ref;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConnectionOwnerFactory {
  private ConnectionOwnerFactory() {
  }

  /**
   * A project gets an owner bound to it; anything else an owner without a project.
   */
  @NotNull
  public static ConnectionOwner createConnectionOwner(@Nullable Object projectOrComponent) {
    return new ProjectBasedConnectionOwner(projectOrComponent instanceof Project ? (Project)projectOrComponent : null);
  }

  /**
   * Computes on the event dispatch thread and hands the result back to the calling thread.
   */
  public static <T> T computeOnEDT(@NotNull Computable<T> computable, @Nullable ProgressIndicator indicator,
                                   @NotNull ModalityState modalityState) {
    Application application = ApplicationManager.getApplication();
    if (application.isDispatchThread()) return computable.compute();
    if (indicator != null) indicator.checkCanceled();
    Ref<T> result = new Ref<>();
    application.invokeAndWait(() -> result.set(computable.compute()));
    return result.get();
  }

  /**
   * Runs later on the event dispatch thread, unless the operation was cancelled by then.
   */
  public static void invokeLater(@NotNull Runnable runnable, @Nullable ProgressIndicator indicator, @NotNull ModalityState modalityState) {
    ApplicationManager.getApplication().invokeLater(() -> {
      if (indicator == null || !indicator.isCanceled()) runnable.run();
    }, modalityState);
  }
}
