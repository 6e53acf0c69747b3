// Stand-in for the IDE host: the Kotlin shortcut for a class's logger.
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
