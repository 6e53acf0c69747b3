package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.ThrowableComputable;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Remembers the server revisions of the files a project uploaded, to notice changes made by others.
 */
public interface DeploymentRevisionTracker extends Disposable {
  /**
   * A file as it was last known to be on the server: its content and the server's timestamp.
   */
  class Revision {
    public final long timestamp;
    @NotNull public final byte[] content;

    public Revision(long timestamp, @NotNull byte[] content) {
      this.timestamp = timestamp;
      this.content = content;
    }
  }

  @Nullable
  Revision getBaseRevision(@NotNull String path, @NotNull WebServerConfig server);

  void putBaseRevision(@NotNull String path, @NotNull WebServerConfig server,
                       @NotNull ThrowableComputable<Revision, IOException> revisionFactory) throws IOException;
}
