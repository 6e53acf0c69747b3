// Stand-in for the IDE host: the project's modules, kept in memory. The start adds them as the host
// would load them from the project files; each module gets its root manager.
package com.intellij.openapi.module;

import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;

import java.util.ArrayList;
import java.util.List;

public class ModuleManager {
  private final Project myProject;
  private final List<Module> myModules = new ArrayList<>();

  public ModuleManager(Project project) {
    myProject = project;
  }

  public static ModuleManager getInstance(Project project) {
    return project.getService(ModuleManager.class);
  }

  public Module[] getModules() {
    return myModules.toArray(new Module[0]);
  }

  public Module newModule(String name) {
    ModuleImpl module = new ModuleImpl(name, myProject);
    module.registerInstance(ModuleRootManager.class, new ModuleRootManager());
    myModules.add(module);
    return module;
  }
}
