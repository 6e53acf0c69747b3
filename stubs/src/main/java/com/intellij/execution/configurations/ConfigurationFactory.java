// Stand-in for the IDE host: the factory a run configuration was made by; only handed on here.
package com.intellij.execution.configurations;

public class ConfigurationFactory {
}
