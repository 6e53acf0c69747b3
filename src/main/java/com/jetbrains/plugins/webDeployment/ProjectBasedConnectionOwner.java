/*
 * Connects deployment work to an optional IDE project. Yes/no prompts and messages are handed to
 * ConnectionOwnerFactory with the caller's progress indicator and the default modality.
 * Disposables are registered under the project, or under the application when there is no real
 * project. Two owners are equal exactly when they wrap the same project or both wrap none.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectBasedConnectionOwner implements ConnectionOwner {
  @Nullable private final Project myProject;

  protected ProjectBasedConnectionOwner(@Nullable final Project project) {
    myProject = project;
  }

  @Override
  public boolean promptYesNo(final @NotNull String message,
                             final @NotNull String title,
                             @Nullable final ProgressIndicator indicator) {
    // The dialog is built inside a Computable so that ConnectionOwnerFactory.computeOnEDT can run
    // it and pass the answer back to the caller.
    final Computable<Boolean> computable = new Computable<Boolean>() {

      @Override
      public Boolean compute() {
        // With a project the dialog is parented to it; otherwise an unowned dialog is shown. A
        // result of 0 is the Yes button, so only that answer returns true.
        if (myProject != null) {
          return Messages.showYesNoDialog(myProject, message, title, Messages.getWarningIcon()) == 0;
        }

        return Messages.showYesNoDialog(message, title, Messages.getWarningIcon()) == 0;
      }
    };

    return ConnectionOwnerFactory.computeOnEDT(computable, indicator, ModalityState.defaultModalityState());
  }

  @Override
  public final void showMessage(final @NotNull String message,
                                final @NotNull String title,
                                @Nullable final WebServerConfig config,
                                @Nullable final ProgressIndicator indicator) {
    // The message is queued through invokeLater rather than computed, so showMessage returns
    // without waiting for it to be displayed.
    ConnectionOwnerFactory.invokeLater(new Runnable() {
      @Override
      public void run() {
        showMessageImpl(message, title, config);
      }
    }, indicator, ModalityState.defaultModalityState());

  }

  /**
   * Subclasses can override this to send messages elsewhere; the default prints them as system
   * output in the file transfer tool window console for the given server config.
   */
  protected void showMessageImpl(final @NotNull String message, final @NotNull String title, @Nullable final WebServerConfig config) {
    FileTransferToolWindow.print(myProject, config, message, ConsoleViewContentType.SYSTEM_OUTPUT);
  }

  @Override
  @Nullable
  public final String getHash() {
    // Returns null for a missing or disposed project, so no location hash is read from a disposed
    // project.
    return myProject != null && !myProject.isDisposed() ? myProject.getLocationHash() : null;
  }

  @Override
  public final void registerDisposable(@Nullable Disposable disposable) {
    if (disposable == null) return;
    // Both a null project and the default project fall back to the application as parent, so such
    // disposables live until the application is disposed.
    if (myProject != null && !myProject.isDefault()) {
      Disposer.register(myProject, disposable);
    }
    else {
      Disposer.register(ApplicationManager.getApplication(), disposable);
    }

  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ProjectBasedConnectionOwner)) return false;

    ProjectBasedConnectionOwner that = (ProjectBasedConnectionOwner)o;

    // Owners without a project are equal to each other, which matches hashCode returning 0 for
    // them.
    if (myProject == null) return that.myProject == null;

    return myProject.equals(that.myProject);
  }

  @Override
  public final int hashCode() {
    return myProject != null ? myProject.hashCode() : 0;
  }
}
