// Stand-in for the IDE host: the running application.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;

import java.util.concurrent.Future;

public interface Application extends ComponentManager {
  void invokeLater(Runnable runnable);

  void invokeLater(Runnable runnable, ModalityState state);

  void invokeAndWait(Runnable runnable);

  boolean isDispatchThread();

  void assertIsDispatchThread();

  void runWriteAction(Runnable action);

  <T> T runWriteAction(Computable<T> computation);

  Future<?> executeOnPooledThread(Runnable action);
}
