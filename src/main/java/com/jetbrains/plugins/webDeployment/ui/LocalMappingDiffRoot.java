/*
 * Holds a local file, possibly null, together with the deployment mapping it is compared under.
 * Both are set once in the protected constructor and are only read afterwards.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A local file, if there is one, and the mapping it is compared under.
 */
public class LocalMappingDiffRoot {
  /**
   * Null when there is no local file, so callers of getLocal must handle null.
   */
  @Nullable private final VirtualFile myLocalFile;
  @NotNull private final DeploymentPathMapping myMapping;

  protected LocalMappingDiffRoot(@Nullable VirtualFile localFile, @NotNull DeploymentPathMapping mapping) {
    myLocalFile = localFile;
    myMapping = mapping;
  }

  @Nullable
  public VirtualFile getLocal() {
    return myLocalFile;
  }

  @NotNull
  public DeploymentPathMapping getMapping() {
    return myMapping;
  }
}
