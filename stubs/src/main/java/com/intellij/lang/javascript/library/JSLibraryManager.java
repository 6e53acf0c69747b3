// Stand-in for the JavaScript plug-in: a project's JavaScript libraries, kept in memory. Libraries
// are edited as models; commitChanges puts them into the library table (a name keeps its table entry).
package com.intellij.lang.javascript.library;

import com.intellij.openapi.roots.impl.libraries.LibraryEx;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.roots.libraries.LibraryType;
import com.intellij.openapi.roots.libraries.scripting.ScriptingLibraryModel;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class JSLibraryManager {
  private final List<ScriptingLibraryModel> myModels = new ArrayList<>();
  private final LibraryTable myTable = new LibraryTable();

  public ScriptingLibraryModel getLibraryByName(String name) {
    for (ScriptingLibraryModel model : myModels) {
      if (model.getName().equals(name)) return model;
    }
    return null;
  }

  public void removeLibrary(ScriptingLibraryModel model) {
    myModels.remove(model);
  }

  /**
   * compactFiles and docUrls are ignored here, while the JavaScript plug-in keeps them with the
   * library it creates.
   */
  public ScriptingLibraryModel createLibrary(String name, VirtualFile[] sourceFiles, VirtualFile[] compactFiles, String[] docUrls) {
    ScriptingLibraryModel model = new ScriptingLibraryModel(name, sourceFiles);
    myModels.add(model);
    return model;
  }

  public void commitChanges() {
    for (Library library : myTable.getLibraries()) {
      if (getLibraryByName(library.getName()) == null) myTable.removeLibrary(library);
    }
    for (ScriptingLibraryModel model : myModels) {
      if (myTable.getLibraryByName(model.getName()) == null) myTable.addLibrary(new JSLibrary(model.getName(), myTable));
    }
  }

  public LibraryTable getLibraryTable() {
    return myTable;
  }

  private static final class JSLibrary implements LibraryEx {
    private final String myName;
    private final LibraryTable myTable;

    private JSLibrary(String name, LibraryTable table) {
      myName = name;
      myTable = table;
    }

    @Override
    public String getName() {
      return myName;
    }

    @Override
    public LibraryTable getTable() {
      return myTable;
    }

    @Override
    public LibraryType getType() {
      return JSLibraryType.getInstance();
    }
  }
}
