package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.vcs.changes.Change;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Uploads of VCS changes.
 */
public final class UploadCheckinHandlerFactory {
  private UploadCheckinHandlerFactory() {
  }

  /**
   * Uploads each changed file as it is now; a deleted file has nothing to upload.
   */
  @NotNull
  public static TransferTask.ResultWithErrors doScanFiles(@NotNull ExecutionContext context, @NotNull Collection<Change> changes) {
    List<TransferOperation> result = new ArrayList<>();
    DeploymentPathUtils.ErrorsAndExclusions errors = new DeploymentPathUtils.ErrorsAndExclusions();
    for (Change change : changes) {
      if (change.getAfterRevision() == null) continue;
      DeploymentPathUtils.processOutgoing(new File(change.getAfterRevision().getFile().getPath()), context, result, errors);
    }
    return new TransferTask.ResultWithErrors(result, errors);
  }
}
