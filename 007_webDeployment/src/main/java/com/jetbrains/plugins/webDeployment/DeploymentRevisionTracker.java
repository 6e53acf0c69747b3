package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.Disposable;

/**
 * Remembers the server revisions of the files a project uploaded, to notice changes made by others.
 */
public interface DeploymentRevisionTracker extends Disposable {
}
