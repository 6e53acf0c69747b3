// Stand-in for the IDE host: the way a configuration is run (run, debug); only handed on here.
package com.intellij.execution;

public class Executor {
}
