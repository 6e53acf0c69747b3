/*
 * Keeps deployment server credentials in the IDE password safe, under a service name built from
 * the server id, and can report whether a stored entry is held only in memory. Passwords are
 * escaped with EMPTY_PASSWORD_PREFIX before saving and unescaped after reading, so an empty
 * password comes back as an empty string. syncWithPasswordSafe moves user names and secrets from
 * an older storage provider into the safe for servers whose entry lacks a password.
 * getRemoteCredentials fills remote credentials from SSH config data or from the server's
 * Deployable.
 */
@file:JvmName("WebDeploymentCredentialHelper")

package com.jetbrains.plugins.webDeployment.config

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.RemoteCredentialsHolder
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.util.text.nullize

const val EMPTY_PASSWORD_PREFIX: String = "IntelliJ deployment empty password"

@JvmOverloads
fun saveCredentials(server: WebServerConfig, userName: String?, password: String?, isPasswordMemoryOnly: Boolean = true) {
  // The user name becomes null when it is empty or only whitespace, while the password is passed
  // on unchanged.
  saveCredentials(server, isPasswordMemoryOnly, Credentials(userName.nullize(nullizeSpaces = true), password))
}

fun saveCredentials(server: WebServerConfig, isPasswordMemoryOnly: Boolean, credentials: Credentials?) {
  val attributes = createAttributes(server, isPasswordMemoryOnly)

  PasswordSafe.instance.set(attributes, patchCredentialsBeforeSaving(credentials))
}

fun getCredentials(server: WebServerConfig, isPasswordMemoryOnly: Boolean): Credentials? {
  val attributes = createAttributes(server, isPasswordMemoryOnly)
  val credentials = PasswordSafe.instance.get(attributes)

  return patchCredentialsAfterReading(credentials)
}

fun getCredentialsAndMemoryOnlyStatus(server: WebServerConfig, isPasswordMemoryOnly: Boolean): Pair<Credentials?, Boolean> {
  val attributes = createAttributes(server, isPasswordMemoryOnly)

  val credentials = PasswordSafe.instance.get(attributes)
  val isMemoryOnly =
    if (credentials == null)
      // With no stored entry, callers are told the password is memory-only.
      true // nothing stored yet
    else
      PasswordSafe.instance.isPasswordStoredOnlyInMemory(attributes, credentials)
  val patchedCredentials = patchCredentialsAfterReading(credentials)

  return Pair(patchedCredentials, isMemoryOnly)
}

fun syncWithPasswordSafe(servers: List<WebServerConfig>, provider: OldStorageCredentialProvider) {
  for (server in servers) {
    val fileTransferConfig = server.fileTransferConfig
    // we support only key pair and password
    val passwordOrPassphrase = when (fileTransferConfig.authType) {
      AuthType.KEY_PAIR -> provider.getPassphrase(server)
      AuthType.PASSWORD -> provider.getPassword(server)
      else -> null
    }.nullize(nullizeSpaces = false)
    val userName = provider.getUser(server).nullize(nullizeSpaces = false)
    if (userName == null && passwordOrPassphrase == null) {
      continue
    }

    val credentials = getCredentials(server, isPasswordMemoryOnly = false)
    // Skips the server when the safe already holds a password or the old provider has no secret to
    // add; a safe entry with only a user name is overwritten when the provider does have one.
    if (credentials != null && (credentials.getPasswordAsString() != null || passwordOrPassphrase == null)) {
      continue
    }

    saveCredentials(server, false, Credentials(userName, passwordOrPassphrase))
  }
}

/**
 * Both memory-only flags produce the same service name, so they address the same entry.
 */
private fun createAttributes(server: WebServerConfig, isPasswordMemoryOnly: Boolean) = CredentialAttributes(
  generateServiceName("Deployment", server.id.toString()),
  null, null, isPasswordMemoryOnly)

internal fun getRemoteCredentials(server: WebServerConfig, project: Project?): RemoteCredentials {
  val remoteCredentials = RemoteCredentialsHolder()

  if (server.getFileTransferConfig().isConfiguredWithSshConfig) {
    val data = SshConfigManager.getInstance(project).findCurrentData(server.getFileTransferConfig().getSshPresentableId())
               ?: return remoteCredentials
    remoteCredentials.copyFrom(data)

    return remoteCredentials
  }

  val deployable = Deployable.create(server, project)
  deployable.copyToCredentials(remoteCredentials)

  return remoteCredentials
}

internal fun copyServerCredentials(from: WebServerConfig, to: WebServerConfig) {
  val passwordSafe = PasswordSafe.instance
  val fromAttribute = createAttributes(from, isPasswordMemoryOnly = false)
  val credentials = passwordSafe.get(fromAttribute)
  // Copies only when the user name or password is non-blank, and keeps the source entry's
  // memory-only status.
  if (credentials != null && (!StringUtil.isEmptyOrSpaces(credentials.userName) || !StringUtil.isEmptyOrSpaces(credentials.getPasswordAsString()))) {
    val isMemoryOnly = passwordSafe.isPasswordStoredOnlyInMemory(fromAttribute, credentials)
    val toAttributes = createAttributes(to, isPasswordMemoryOnly = false)
    passwordSafe.set(toAttributes, credentials, isMemoryOnly)
  }
}

fun patchCredentialsBeforeSaving(credentials: Credentials?): Credentials? {
  if (credentials == null) return null
  val passwordAsString = credentials.passwordAsString
  // An empty password is saved as the bare prefix, and a password "P" that already starts with the
  // prefix is saved as prefix+"P". Reading then strips exactly one prefix and returns "" or "P".
  // Any other password is stored as is.
  if (passwordAsString != null && (passwordAsString.isEmpty() || passwordAsString.startsWith(EMPTY_PASSWORD_PREFIX))) {
    return Credentials(credentials.userName, EMPTY_PASSWORD_PREFIX + passwordAsString)
  }
  return credentials
}

fun patchCredentialsAfterReading(credentials: Credentials?): Credentials? {
  if (credentials == null) return null
  val passwordAsString = credentials.passwordAsString
  if (passwordAsString != null) {
    // A raw empty string found in the safe has no marker, so it is read back as no password at
    // all.
    if (passwordAsString.isEmpty()) {
      return Credentials(credentials.userName, null)
    }
    if (passwordAsString.startsWith(EMPTY_PASSWORD_PREFIX)) {
      return Credentials(credentials.userName, passwordAsString.substring(EMPTY_PASSWORD_PREFIX.length))
    }
  }
  return credentials
}
