// Stand-in for the IDE host: a named library in a library table.
package com.intellij.openapi.roots.libraries;

public interface Library {
  String getName();

  LibraryTable getTable();
}
