/*
 * Runs a step, a write action or a save of all documents, each through executeSilently, which runs
 * the step at once on the calling thread. The write-action variant wraps the step in the
 * application's write action before handing it on.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs steps whose file changes must not be uploaded again automatically. Automatic upload is not
 * part of this build, so the steps just run.
 */
public final class AutoUploadComponent {
  private AutoUploadComponent() {
  }

  public static void executeSilently(@Nullable Project project, @NotNull Runnable runnable) {
    // The step runs synchronously, so it has finished when this returns and any exception reaches
    // the caller.
    runnable.run();
  }

  public static void executeWriteActionSilently(@Nullable Project project, @NotNull Runnable runnable) {
    executeSilently(project, () -> ApplicationManager.getApplication().runWriteAction(runnable));
  }

  public static void saveDocumentsSilently(@NotNull Project project, @NotNull Change[] changes) {
    // Saves every unsaved document, whichever changes are passed.
    executeSilently(project, () -> FileDocumentManager.getInstance().saveAllDocuments());
  }

  public static void saveDocumentsSilently(@NotNull Project project, @NotNull Collection<VirtualFile> files) {
    executeSilently(project, () -> FileDocumentManager.getInstance().saveAllDocuments());
  }
}
