/*
 * Tells whether remote SDK data's connection type yields SSH SDK credentials, using
 * RemoteSdkUtil's check for SSH or Vagrant credential types.
 */
@file:JvmName("SshCredentialsUtil")

package com.jetbrains.plugins.remotesdk

import com.intellij.remote.CredentialsType
import com.intellij.remote.RemoteSdkAdditionalData

fun RemoteSdkAdditionalData<*>.producesSshSdkCredentials(): Boolean =
  remoteConnectionType.producesSshSdkCredentials()


private fun CredentialsType<*>.producesSshSdkCredentials(): Boolean =
  RemoteSdkUtil.isSshOrVagrantCredentialType(this)
