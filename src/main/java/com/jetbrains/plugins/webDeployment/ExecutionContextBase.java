package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.progress.ProgressIndicator;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

/**
 * What operations on a server see while a remote host task runs: the server, its files, the
 * progress, and where to report the roots they changed.
 */
public abstract class ExecutionContextBase {
  public abstract void addAffectedRoot(FileName root, boolean regardAsRemote);

  public abstract ProgressIndicator getProgressIndicator();

  public abstract FileObject findRemoteFile(WebServerConfig.RemotePath locationAtServer, boolean refreshUpRecursively)
    throws FileSystemException;

  public abstract WebServerConfig getServer();

  public abstract void scheduleForSelection(WebServerConfig.RemotePath remotePath, Object projectOrComponent);

  public abstract DeploymentMode getDeploymentMode();
}
