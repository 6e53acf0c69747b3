// Stand-in for the IDE host: the framework (title and version) a scripting library holds.
package com.intellij.webcore;

public class ScriptingFrameworkDescriptor {
  private final String myTitle;
  private final String myVersion;

  public ScriptingFrameworkDescriptor(String title, String version) {
    myTitle = title;
    myVersion = version;
  }

  @Override
  public String toString() {
    return myTitle + " " + myVersion;
  }
}
