// Stand-in for the IDE host: a state object whose fields are declared with property delegates.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  /** A nullable string field that starts with the default value. */
  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> =
    object : ReadWriteProperty<BaseState, String?> {
      private var value = defaultValue

      override fun getValue(thisRef: BaseState, property: KProperty<*>): String? = value

      override fun setValue(thisRef: BaseState, property: KProperty<*>, value: String?) {
        this.value = value
      }
    }
}
