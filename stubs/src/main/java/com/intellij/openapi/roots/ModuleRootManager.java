// Stand-in for the IDE host: a module's content roots and dependencies, kept in memory. Changes go
// through a modifiable model and take effect on its commit.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class ModuleRootManager {
  List<ContentEntry> myContentEntries = new ArrayList<>();
  List<OrderEntry> myOrderEntries = new ArrayList<>();

  public static ModuleRootManager getInstance(Module module) {
    return module.getComponent(ModuleRootManager.class);
  }

  public ModifiableRootModel getModifiableModel() {
    return new ModifiableRootModel(this);
  }

  public ContentEntry[] getContentEntries() {
    return myContentEntries.toArray(new ContentEntry[0]);
  }

  public VirtualFile[] getContentRoots() {
    List<VirtualFile> roots = new ArrayList<>();
    for (ContentEntry entry : myContentEntries) {
      if (entry.getFile() != null) roots.add(entry.getFile());
    }
    return roots.toArray(VirtualFile.EMPTY_ARRAY);
  }

  public OrderEntry[] getOrderEntries() {
    return myOrderEntries.toArray(new OrderEntry[0]);
  }
}
