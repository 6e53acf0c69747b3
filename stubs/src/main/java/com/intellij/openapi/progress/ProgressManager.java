// Stand-in for the IDE host: runs tasks with a simple indicator. The indicator of the running task is
// kept per thread, so code inside a task finds it with getProgressIndicator().
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

import javax.swing.SwingUtilities;

public class ProgressManager {
  private static final ProgressManager ourInstance = new ProgressManager();
  private static final ThreadLocal<ProgressIndicator> ourIndicator = new ThreadLocal<>();

  public static ProgressManager getInstance() {
    return ourInstance;
  }

  public static void checkCanceled() {
    ProgressIndicator indicator = ourIndicator.get();
    if (indicator != null) indicator.checkCanceled();
  }

  public ProgressIndicator getProgressIndicator() {
    return ourIndicator.get();
  }

  public boolean hasProgressIndicator() {
    return ourIndicator.get() != null;
  }

  public void run(Task task) {
    ProgressIndicator indicator = new EmptyProgressIndicator();
    if (task.isModal()) {
      runWithIndicator(task, indicator);
    }
    else {
      ApplicationManager.getApplication().executeOnPooledThread(() -> runWithIndicator(task, indicator));
    }
  }

  public void runProcessWithProgressAsynchronously(Task.Backgroundable task, ProgressIndicator indicator) {
    ApplicationManager.getApplication().executeOnPooledThread(() -> runWithIndicator(task, indicator));
  }

  private void runWithIndicator(Task task, ProgressIndicator indicator) {
    Throwable error = null;
    boolean canceled = false;
    ProgressIndicator old = ourIndicator.get();
    ourIndicator.set(indicator);
    indicator.start();
    try {
      task.run(indicator);
      canceled = indicator.isCanceled();
    }
    catch (ProcessCanceledException e) {
      canceled = true;
    }
    catch (Throwable t) {
      error = t;
    }
    finally {
      indicator.stop();
      ourIndicator.set(old);
    }
    Throwable finalError = error;
    boolean finalCanceled = canceled;
    Runnable finish = () -> {
      try {
        if (finalError != null) task.onThrowable(finalError);
        else if (finalCanceled) task.onCancel();
        else task.onSuccess();
      }
      finally {
        task.onFinished();
      }
    };
    if (task.isModal() || SwingUtilities.isEventDispatchThread()) finish.run();
    else ApplicationManager.getApplication().invokeLater(finish);
  }

  public <T, E extends Exception> T runProcessWithProgressSynchronously(ThrowableComputable<T, E> process,
                                                                        String title,
                                                                        boolean canBeCanceled,
                                                                        Project project) throws E {
    ProgressIndicator old = ourIndicator.get();
    ProgressIndicator indicator = new EmptyProgressIndicator();
    ourIndicator.set(indicator);
    indicator.start();
    try {
      return process.compute();
    }
    finally {
      indicator.stop();
      ourIndicator.set(old);
    }
  }
}
