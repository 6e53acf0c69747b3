// Stand-in for the IDE host: a listener of projects with nothing to do by default.
package com.intellij.openapi.project;

public abstract class ProjectManagerAdapter implements ProjectManagerListener {
}
