// Stand-in for the IDE host: the password store. It keeps credentials in memory, each with whether it
// was stored for this session only (memory only) or to be kept.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import java.util.concurrent.ConcurrentHashMap

open class PasswordSafe {
  private class Entry(val credentials: Credentials, val memoryOnly: Boolean)

  private val entries = ConcurrentHashMap<String, Entry>()

  companion object {
    @JvmStatic
    val instance: PasswordSafe = PasswordSafe()
  }

  fun get(attributes: CredentialAttributes): Credentials? = entries[attributes.serviceName]?.credentials

  fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    set(attributes, credentials, attributes.isPasswordMemoryOnly)
  }

  fun set(attributes: CredentialAttributes, credentials: Credentials?, memoryOnly: Boolean) {
    if (credentials == null) entries.remove(attributes.serviceName)
    else entries[attributes.serviceName] = Entry(credentials, memoryOnly)
  }

  fun isPasswordStoredOnlyInMemory(attributes: CredentialAttributes, credentials: Credentials): Boolean =
    entries[attributes.serviceName]?.memoryOnly ?: true
}
