// Stand-in for the IDE host: the service name credentials of a subsystem are stored under.
package com.intellij.credentialStore

fun generateServiceName(subsystem: String, key: String): String = "$subsystem - $key"
