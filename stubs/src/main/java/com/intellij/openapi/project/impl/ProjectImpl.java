// Stand-in for the IDE host: a project opened on a folder, with its own registry of services; its
// message bus also hears what is published on the application's.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

/**
 * The name is always the folder's name here, or "Default" with no folder; the IDE can keep a
 * project name that differs from its folder.
 */
public class ProjectImpl extends ComponentManagerImpl implements Project {
  private final File myBaseDir;
  private final boolean myDefault;

  public ProjectImpl(File baseDir, boolean isDefault) {
    myBaseDir = baseDir;
    myDefault = isDefault;
    ApplicationManager.getApplication().getMessageBus().addChild(getMessageBus());
  }

  @Override
  public void dispose() {
    ApplicationManager.getApplication().getMessageBus().removeChild(getMessageBus());
    super.dispose();
  }

  @Override
  public String getName() {
    return myBaseDir == null ? "Default" : myBaseDir.getName();
  }

  @Override
  public String getBasePath() {
    return myBaseDir == null ? null : myBaseDir.getAbsolutePath().replace(File.separatorChar, '/');
  }

  @Override
  public boolean isDefault() {
    return myDefault;
  }

  @Override
  public String getLocationHash() {
    return getName() + Integer.toHexString(String.valueOf(getBasePath()).hashCode());
  }

  @Override
  public VirtualFile getBaseDir() {
    return myBaseDir == null ? null : LocalFileSystem.getInstance().findFileByIoFile(myBaseDir);
  }
}
