// Stand-in for the IDE host: what one start of a run configuration is made with; only handed on here.
package com.intellij.execution.runners;

public class ExecutionEnvironment {
}
