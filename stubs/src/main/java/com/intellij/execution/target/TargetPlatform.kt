// Stand-in for the IDE host: the platform (OS family and word size) of a run target.
package com.intellij.execution.target

import com.intellij.execution.Platform

class TargetPlatform @JvmOverloads constructor(val platform: Platform, val arch: Arch = Arch.x64bit) {
  enum class Arch { x32bit, x64bit }
}
