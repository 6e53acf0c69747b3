// Stand-in for the JavaScript plug-in: the kind of a JavaScript library.
package com.intellij.lang.javascript.library;

import com.intellij.openapi.roots.libraries.LibraryType;

public class JSLibraryType extends LibraryType {
  private static final JSLibraryType ourInstance = new JSLibraryType();

  public static JSLibraryType getInstance() {
    return ourInstance;
  }
}
