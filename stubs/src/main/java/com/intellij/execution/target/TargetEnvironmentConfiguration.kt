// Stand-in for the IDE host: the saved settings of one run target, of the type its id names.
package com.intellij.execution.target

abstract class TargetEnvironmentConfiguration(val typeId: String) {
  /** The name the user gave the target. */
  var displayName: String = ""

  /** Where the project lives on the target; empty when not set. */
  var projectRootOnTarget: String = ""
}
