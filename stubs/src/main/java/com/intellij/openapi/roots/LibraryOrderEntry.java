// Stand-in for the IDE host: a module's dependency on a library. It refers to the library by name in
// its table, so it finds the library that holds that name now, or null once none does.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;

public class LibraryOrderEntry implements OrderEntry {
  private final String myLibraryName;
  private final LibraryTable myTable;

  LibraryOrderEntry(Library library) {
    myLibraryName = library.getName();
    myTable = library.getTable();
  }

  public Library getLibrary() {
    return myTable.getLibraryByName(myLibraryName);
  }

  @Override
  public String getPresentableName() {
    return myLibraryName;
  }
}
