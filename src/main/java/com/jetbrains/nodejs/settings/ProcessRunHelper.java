/*
 * Runs a computation in a modal progress task that offers no cancel button and waits for it to
 * finish. It then returns the computed value on the caller's side or rethrows the exception the
 * computation raised.
 */
package com.jetbrains.nodejs.settings;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.ThrowableComputable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessRunHelper {

  /**
   * See {@link com.intellij.openapi.progress.ProgressManager#runProcessWithProgressSynchronously(com.intellij.openapi.util.ThrowableComputable, String, boolean, com.intellij.openapi.project.Project)},
   * the only difference is that the current method doesn't add "Cancel" button.
   */
  public static <T, E extends Exception> T runProcessWithProgressSynchronously(@Nullable Project project,
                                                                               @NotNull String title,
                                                                               @NotNull final ThrowableComputable<T, E> process) throws E {
    final Ref<T> result = new Ref<T>();
    final Ref<E> exceptionRef = new Ref<E>();
    // The false argument is the task's cancellable flag, which is what hides the Cancel button.
    Task.Modal task = new Task.Modal(project, title, false) {
      @Override
      public void run(@NotNull final ProgressIndicator indicator) {
        try {
          result.set(process.compute());
        }
        catch (Exception e) {
          // The exception is stored rather than thrown, so it can be rethrown to the caller after
          // the task ends. Runtime exceptions are also caught and then rethrown under the cast to
          // E.
          exceptionRef.set((E)e);
        }
      }
    };

    ProgressManager.getInstance().run(task);
    // Running a modal task returns only once it has finished, so both refs are final by this
    // point.
    if (!exceptionRef.isNull()) {
      throw exceptionRef.get();
    }
    // Null if the computation itself returned null.
    return result.get();
  }
}
