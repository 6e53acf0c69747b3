/*
 * Pairs a required remote file with a local file and its path mapping, both of which the
 * superclass stores; the local file may be null. The composite diff element builds its children
 * and labels from these triples.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiffRoot extends LocalMappingDiffRoot {
  @NotNull
  private final FileObject remoteFile;

  private DiffRoot(@Nullable VirtualFile localFile,
                  @NotNull FileObject remoteFile,
                  @NotNull DeploymentPathMapping mapping) {
    super(localFile, mapping);
    this.remoteFile = remoteFile;
  }

  @NotNull
  public FileObject getRemote() {
    return remoteFile;
  }

  /**
   * Performs no null checks. Local refresh passes a null local file when no file exists at the
   * mapped path.
   */
  public static DiffRoot create(VirtualFile localFile,
                               FileObject remoteFile,
                               DeploymentPathMapping mapping) {
    return new DiffRoot(localFile, remoteFile, mapping);
  }

  /**
   * Prints only the names: the local file name (or "null") and the remote base name, plus the
   * mapping.
   */
  public String toString() {
    final StringBuilder sb = new StringBuilder("DiffRoot{");

    sb.append("\nlocalFile=").append(getLocal() != null ? getLocal().getName() : null);
    sb.append("\nmapping=").append(getMapping());
    sb.append("\nremoteFile=").append(remoteFile.getName().getBaseName());
    sb.append('}');

    return sb.toString();
  }

}
