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
  private int myBackgroundTasks;
  private final java.util.Set<ProgressIndicator> myBackgroundIndicators = java.util.concurrent.ConcurrentHashMap.newKeySet();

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
      runInBackground(task, indicator);
    }
  }

  private void runInBackground(Task task, ProgressIndicator indicator) {
    synchronized (this) {
      myBackgroundTasks++;
    }
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        runWithIndicator(task, indicator);
      }
      finally {
        synchronized (this) {
          myBackgroundTasks--;
          notifyAll();
        }
      }
    });
  }

  /** For the start and tests: waits until no background task runs. */
  public synchronized void waitForBackgroundTasks() throws InterruptedException {
    while (myBackgroundTasks > 0) wait();
  }

  /**
   * For the start and tests: cancels the tasks running now, as the cancel button of their progress
   * would; a background task still waiting for its thread is cancelled once it starts.
   */
  public void cancelBackgroundTasks() throws InterruptedException {
    while (myBackgroundIndicators.isEmpty()) {
      synchronized (this) {
        if (myBackgroundTasks == 0) return;
      }
      Thread.sleep(1);
    }
    for (ProgressIndicator indicator : myBackgroundIndicators) indicator.cancel();
  }

  private void runWithIndicator(Task task, ProgressIndicator indicator) {
    Throwable error = null;
    boolean canceled = false;
    ProgressIndicator old = ourIndicator.get();
    ourIndicator.set(indicator);
    indicator.start();
    myBackgroundIndicators.add(indicator);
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
      myBackgroundIndicators.remove(indicator);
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
    // A modal task's callbacks run here on the calling thread, while the IDE always calls
    // onSuccess, onCancel, onThrowable and onFinished on the Swing thread.
    if (task.isModal() || SwingUtilities.isEventDispatchThread()) finish.run();
    else ApplicationManager.getApplication().invokeLater(finish);
  }

  /**
   * title and canBeCanceled are ignored, and process runs on the calling thread with no dialog,
   * while the IDE runs it on a background thread under a modal progress dialog.
   */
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
