/*
 * Callbacks that mark when a version update starts and give its possibly-null result.
 */
package com.jetbrains.nodejs.settings;

import org.jetbrains.annotations.Nullable;

public interface NodeVersionListener {
  void versionUpdatingStarted();

  void versionUpdated(@Nullable String version);
}
