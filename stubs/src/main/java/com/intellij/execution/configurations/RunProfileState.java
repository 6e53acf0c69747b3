// Stand-in for the IDE host: a run configuration ready to be started.
package com.intellij.execution.configurations;

public interface RunProfileState {
}
