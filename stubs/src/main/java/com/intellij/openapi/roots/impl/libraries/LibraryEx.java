// Stand-in for the IDE host: a library that knows its kind.
package com.intellij.openapi.roots.impl.libraries;

import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryType;

public interface LibraryEx extends Library {
  LibraryType getType();
}
