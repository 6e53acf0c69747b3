// Stand-in for the IDE host: a task run by the ProgressManager. A modal task runs at once on the
// calling thread; a background task runs on a plain thread, and its callbacks come on the Swing thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
  protected final Project myProject;
  protected String myTitle;

  protected Task(Project project, String title, boolean canBeCancelled) {
    myProject = project;
    myTitle = title;
  }

  public abstract void run(ProgressIndicator indicator);

  public void onSuccess() {
  }

  public void onCancel() {
  }

  public void onThrowable(Throwable error) {
    error.printStackTrace();
  }

  public void onFinished() {
  }

  public Project getProject() {
    return myProject;
  }

  public String getTitle() {
    return myTitle;
  }

  public boolean isModal() {
    return false;
  }

  public void queue() {
    ProgressManager.getInstance().run(this);
  }

  public abstract static class Backgroundable extends Task {
    public Backgroundable(Project project, String title) {
      this(project, title, true);
    }

    public Backgroundable(Project project, String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    public Backgroundable(Project project, String title, boolean canBeCancelled, Object backgroundOption) {
      super(project, title, canBeCancelled);
    }
  }

  public abstract static class Modal extends Task {
    public Modal(Project project, String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    @Override
    public boolean isModal() {
      return true;
    }
  }
}
