/*
 * Wraps another execution context and adds the publish settings. Each abstract operation is passed
 * unchanged to the wrapped context, so the server, progress, remote lookups and reported roots all
 * belong to it. getPublishConfig and getConfig return the same settings object.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.progress.ProgressIndicator;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;

/**
 * The context of a transfer: the task's context together with the project's deployment settings.
 */
public class ExecutionContext extends ExecutionContextBase {
  @NotNull private final ExecutionContextBase myBase;
  @NotNull private final PublishConfig myPublishConfig;

  public ExecutionContext(@NotNull ExecutionContextBase base, @NotNull PublishConfig publishConfig) {
    // Only the reference is kept, so later changes to the base are seen through this wrapper.
    myBase = base;
    myPublishConfig = publishConfig;
  }

  @NotNull
  public PublishConfig getPublishConfig() {
    return myPublishConfig;
  }

  @NotNull
  public PublishConfig getConfig() {
    return myPublishConfig;
  }

  @Override
  public void addAffectedRoot(FileName root, boolean regardAsRemote) {
    // Roots reported here go to the base, so whatever collects them there also sees the transfers
    // made through this context.
    myBase.addAffectedRoot(root, regardAsRemote);
  }

  @Override
  public ProgressIndicator getProgressIndicator() {
    return myBase.getProgressIndicator();
  }

  @Override
  public FileObject findRemoteFile(WebServerConfig.RemotePath locationAtServer, boolean refreshUpRecursively) throws FileSystemException {
    // The lookup and any refreshing happen in the base; this context adds no path mapping of its
    // own.
    return myBase.findRemoteFile(locationAtServer, refreshUpRecursively);
  }

  @Override
  public WebServerConfig getServer() {
    return myBase.getServer();
  }

  @Override
  public void scheduleForSelection(WebServerConfig.RemotePath remotePath, Object projectOrComponent) {
    myBase.scheduleForSelection(remotePath, projectOrComponent);
  }

  @Override
  public DeploymentMode getDeploymentMode() {
    return myBase.getDeploymentMode();
  }
}
