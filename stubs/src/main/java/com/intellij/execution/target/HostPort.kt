// Stand-in for the IDE host: a host and port, as a port binding resolves on the other side.
package com.intellij.execution.target

data class HostPort(val host: String, val port: Int)
