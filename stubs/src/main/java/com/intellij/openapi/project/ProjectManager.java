// Stand-in for the IDE host: keeps the listeners of each open project.
package com.intellij.openapi.project;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
  private static final ProjectManager ourInstance = new ProjectManager();
  private final Map<Project, List<ProjectManagerListener>> myListeners = new ConcurrentHashMap<>();

  public static ProjectManager getInstance() {
    return ourInstance;
  }

  public void addProjectManagerListener(Project project, ProjectManagerListener listener) {
    // Listeners are only stored here and never called, while the IDE calls them when the project
    // closes.
    myListeners.computeIfAbsent(project, p -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public void removeProjectManagerListener(Project project, ProjectManagerListener listener) {
    List<ProjectManagerListener> listeners = myListeners.get(project);
    if (listeners != null) listeners.remove(listener);
  }
}
