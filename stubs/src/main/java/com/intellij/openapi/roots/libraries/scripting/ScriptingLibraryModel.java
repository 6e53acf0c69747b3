// Stand-in for the IDE host: a scripting (JavaScript) library being edited: its name, files and framework.
package com.intellij.openapi.roots.libraries.scripting;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.ScriptingFrameworkDescriptor;

public class ScriptingLibraryModel {
  private final String myName;
  private final VirtualFile[] mySourceFiles;
  private ScriptingFrameworkDescriptor myFrameworkDescriptor;

  public ScriptingLibraryModel(String name, VirtualFile[] sourceFiles) {
    myName = name;
    mySourceFiles = sourceFiles;
  }

  public String getName() {
    return myName;
  }

  public VirtualFile[] getSourceFiles() {
    return mySourceFiles;
  }

  public ScriptingFrameworkDescriptor getFrameworkDescriptor() {
    return myFrameworkDescriptor;
  }

  public void setFrameworkDescriptor(ScriptingFrameworkDescriptor frameworkDescriptor) {
    myFrameworkDescriptor = frameworkDescriptor;
  }
}
