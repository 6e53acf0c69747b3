// Stand-in for the IDE host: one dependency of a module.
package com.intellij.openapi.roots;

public interface OrderEntry {
  String getPresentableName();
}
