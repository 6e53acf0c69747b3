/*
 * Scans the project's JavaScript library table for core libraries other than the one to keep, then
 * strips them from every module in one write action. For each module it first removes each
 * needless name from the library mappings of every content root. It then removes the matching
 * library order entries through a modifiable root model and commits that model. The name passed in
 * is the kept one, so it is never among the needless names.
 */
package com.jetbrains.nodejs.settings;

import com.google.common.collect.Lists;
import com.intellij.ide.scriptingContext.ScriptingLibraryMappings;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.library.JSLibraryType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.impl.libraries.LibraryEx;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the Node.js core libraries of other versions than the one being set up, and removes their
 * usage: the mappings of the modules' content roots to them and the modules' dependencies on them.
 */
public class NeedlessLibraryDependencyManager {
  private final Project myProject;
  private final String myLibraryName;

  public NeedlessLibraryDependencyManager(@NotNull Project project, @NotNull String libraryName) {
    myProject = project;
    myLibraryName = libraryName;
  }

  @NotNull
  public List<String> getNeedlessLibraryNames() {
    final List<String> result = Lists.newArrayList();
    final JSLibraryManager libraryManager = ServiceManager.getService(myProject, JSLibraryManager.class);
    for (Library library : libraryManager.getLibraryTable().getLibraries()) {
      final String name = library.getName();
      // Only JavaScript-type libraries qualify, and their names must have the core-library prefix
      // and suffix with something in between. All other names are ignored.
      if (library instanceof LibraryEx && JSLibraryType.getInstance().equals(((LibraryEx)library).getType()) &&
          NodeSettingsUtil.isCoreLibraryName(name) && !myLibraryName.equals(name)) {
        result.add(name);
      }
    }
    return result;
  }

  public void removeNeedlessUsageScope() {
    // Root models and library mappings are changed here, and the platform allows that only inside
    // a write action.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        removeUsageScope(getNeedlessLibraryNames());
      }
    });
  }

  private void removeUsageScope(@NotNull List<String> needlessNames) {
    final ScriptingLibraryMappings libraryMappings = ServiceManager.getService(myProject, JSLibraryMappings.class);
    for (Module module : ModuleManager.getInstance(myProject).getModules()) {
      final ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
      for (VirtualFile root : rootManager.getContentRoots()) {
        for (String name : needlessNames) {
          libraryMappings.disassociate(root, name);
        }
      }
      // Entries are read from the root manager, not from this model, so removing them does not
      // change the list being iterated.
      final ModifiableRootModel model = rootManager.getModifiableModel();
      for (OrderEntry orderEntry : rootManager.getOrderEntries()) {
        if (orderEntry instanceof LibraryOrderEntry) {
          final Library library = ((LibraryOrderEntry)orderEntry).getLibrary();
          // An entry whose library does not resolve gives null here and is kept.
          if (library != null && needlessNames.contains(library.getName())) {
            model.removeOrderEntry(orderEntry);
          }
        }
      }
      // Committed once per module, even when nothing was removed.
      model.commit();
    }
  }
}
