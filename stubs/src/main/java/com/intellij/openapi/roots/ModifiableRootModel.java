// Stand-in for the IDE host: a working copy of a module's roots and dependencies; commit writes it back.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class ModifiableRootModel {
  private final ModuleRootManager myManager;
  private final List<ContentEntry> myContentEntries;
  private final List<OrderEntry> myOrderEntries;

  ModifiableRootModel(ModuleRootManager manager) {
    myManager = manager;
    myContentEntries = new ArrayList<>(manager.myContentEntries);
    myOrderEntries = new ArrayList<>(manager.myOrderEntries);
  }

  public ContentEntry addContentEntry(VirtualFile file) {
    ContentEntry entry = new ContentEntry(file);
    myContentEntries.add(entry);
    return entry;
  }

  public void removeContentEntry(ContentEntry entry) {
    myContentEntries.remove(entry);
  }

  public LibraryOrderEntry addLibraryEntry(Library library) {
    LibraryOrderEntry entry = new LibraryOrderEntry(library);
    myOrderEntries.add(entry);
    return entry;
  }

  public void removeOrderEntry(OrderEntry entry) {
    myOrderEntries.remove(entry);
  }

  /** Drops the working copy; the module keeps what it had. */
  public void dispose() {
    myContentEntries.clear();
    myOrderEntries.clear();
  }

  public void commit() {
    myManager.myContentEntries = new ArrayList<>(myContentEntries);
    myManager.myOrderEntries = new ArrayList<>(myOrderEntries);
  }
}
