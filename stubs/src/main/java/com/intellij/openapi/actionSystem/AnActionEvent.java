// Stand-in for the IDE host: one showing or run of an action, in a place, with its data.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
  private final DataContext myDataContext;
  private final String myPlace;
  private final Presentation myPresentation;

  public AnActionEvent(DataContext dataContext, String place, Presentation presentation) {
    myDataContext = dataContext;
    myPlace = place;
    myPresentation = presentation;
  }

  public DataContext getDataContext() {
    return myDataContext;
  }

  public String getPlace() {
    return myPlace;
  }

  public Presentation getPresentation() {
    return myPresentation;
  }

  public <T> T getData(DataKey<T> key) {
    return key.getData(myDataContext);
  }

  public Project getProject() {
    return CommonDataKeys.PROJECT.getData(myDataContext);
  }
}
