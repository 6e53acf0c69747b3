// Stand-in for the IDE host: Kotlin string helpers.
package com.intellij.util.text

/** null for an empty string (and, with nullizeSpaces, for one of blanks only). */
fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || isEmpty() || (nullizeSpaces && isBlank())) null else this
