// Stand-in for the IDE host: how a setting refers to an SSH configuration: by its id, and by its name
// for display.
package com.intellij.remote;

import org.jetbrains.annotations.Nullable;

public class PresentableId {
  private final String myId;
  private final String myName;

  public PresentableId(@Nullable String id, @Nullable String name) {
    myId = id;
    myName = name;
  }

  @Nullable
  public String getId() {
    return myId;
  }

  @Nullable
  public String getName() {
    return myName;
  }
}
