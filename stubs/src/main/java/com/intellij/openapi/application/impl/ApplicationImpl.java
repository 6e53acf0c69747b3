// Stand-in for the IDE host: the application. invokeLater goes to the Swing event thread, write and
// read actions just run, pooled tasks run on a plain thread pool.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.util.Computable;

import javax.swing.SwingUtilities;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ApplicationImpl extends ComponentManagerImpl implements Application {
  private final ExecutorService myPool = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "Pooled thread");
    thread.setDaemon(true);
    return thread;
  });

  @Override
  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  /**
   * The modality state is ignored here, unlike IntelliJ, which holds the runnable back until that
   * modality allows it to run.
   */
  @Override
  public void invokeLater(Runnable runnable, ModalityState state) {
    SwingUtilities.invokeLater(runnable);
  }

  @Override
  public void invokeAndWait(Runnable runnable) {
    if (isDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isDispatchThread() {
    return SwingUtilities.isEventDispatchThread();
  }

  @Override
  public void assertIsDispatchThread() {
    if (!isDispatchThread()) throw new IllegalStateException("Access is allowed from the event dispatch thread only");
  }

  /**
   * Runs at once on the calling thread with no write lock, unlike IntelliJ, which takes the write
   * lock and requires the event thread.
   */
  @Override
  public void runWriteAction(Runnable action) {
    action.run();
  }

  @Override
  public <T> T runWriteAction(Computable<T> computation) {
    return computation.compute();
  }

  @Override
  public Future<?> executeOnPooledThread(Runnable action) {
    return myPool.submit(action);
  }
}
