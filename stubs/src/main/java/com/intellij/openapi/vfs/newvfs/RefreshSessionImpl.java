// Stand-in for the IDE host: a refresh of some files. Files are plain java.io files here, so there
// is nothing to reread: launching fires the (empty) events in a write action and runs the finish step.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RefreshSessionImpl {
  private final Runnable myFinishRunnable;
  private final List<VirtualFile> myFiles = new ArrayList<>();

  public RefreshSessionImpl(boolean async, boolean recursive, Runnable finishRunnable) {
    myFinishRunnable = finishRunnable;
  }

  public void addAllFiles(Collection<? extends VirtualFile> files) {
    myFiles.addAll(files);
  }

  public void launch() {
    ApplicationManager.getApplication().runWriteAction(this::fireEventsInWriteAction);
    if (myFinishRunnable != null) myFinishRunnable.run();
  }

  protected void fireEventsInWriteAction() {
  }
}
