// Stand-in for the IDE host: the kind of a library.
package com.intellij.openapi.roots.libraries;

public class LibraryType {
}
