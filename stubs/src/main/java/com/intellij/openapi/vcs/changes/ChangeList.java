// Stand-in for the IDE host: a named list of changes.
package com.intellij.openapi.vcs.changes;

import java.util.Collection;
import java.util.List;

public class ChangeList {
  private final String myName;
  private final List<Change> myChanges;

  public ChangeList(String name, List<Change> changes) {
    myName = name;
    myChanges = changes;
  }

  public String getName() {
    return myName;
  }

  public Collection<Change> getChanges() {
    return myChanges;
  }
}
