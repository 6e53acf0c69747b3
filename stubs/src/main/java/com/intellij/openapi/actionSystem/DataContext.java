// Stand-in for the IDE host: the data an action sees (selection, project, ...), by key name.
package com.intellij.openapi.actionSystem;

public interface DataContext {
  Object getData(String dataId);
}
