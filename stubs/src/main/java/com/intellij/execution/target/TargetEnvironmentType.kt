// Stand-in for the IDE host: a kind of run target, registered by a plug-in. It makes the default
// configuration, its settings screen and the factory of its environments.
package com.intellij.execution.target

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import javax.swing.Icon

abstract class TargetEnvironmentType<C : TargetEnvironmentConfiguration>(val id: String) {
  abstract val icon: Icon

  abstract val displayName: String

  /** What saves and loads the configuration's state. */
  abstract fun createSerializer(config: C): PersistentStateComponent<*>

  abstract fun createDefaultConfig(): C

  abstract fun createConfigurable(project: Project, config: C): Configurable

  abstract fun createEnvironmentFactory(project: Project, config: C): TargetEnvironmentFactory
}
