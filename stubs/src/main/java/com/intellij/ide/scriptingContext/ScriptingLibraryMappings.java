// Stand-in for the IDE host: which scripting libraries each file or folder uses, kept in memory.
package com.intellij.ide.scriptingContext;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ScriptingLibraryMappings {
  private final Map<VirtualFile, Set<String>> myMappings = new LinkedHashMap<>();

  /** The stand-in keeps the libraries already mapped to the file whatever the flag says. */
  public void associate(VirtualFile file, String libraryName, boolean flag) {
    myMappings.computeIfAbsent(file, f -> new LinkedHashSet<>()).add(libraryName);
  }

  public void disassociate(VirtualFile file, String libraryName) {
    Set<String> names = myMappings.get(file);
    if (names != null) names.remove(libraryName);
  }

  public Set<String> getLibraryNames(VirtualFile file) {
    return Collections.unmodifiableSet(myMappings.getOrDefault(file, Collections.emptySet()));
  }
}
