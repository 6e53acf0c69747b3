/*
 * Builds SSH target environments from an SSH target configuration. It hands out an
 * SshRemoteEnvironmentRequest for the run to fill in. Then prepareRemoteEnvironment looks up the
 * project's SSH credentials and passes a connection builder made from them to SshEnvironment,
 * which connects and resolves the request.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.Platform
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentFactory
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetPlatform
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.ssh.connectionBuilder

class SshEnvironmentFactory(private val project: Project, private val targetConfiguration: SshTargetEnvironmentConfiguration) :
  TargetEnvironmentFactory {
  override fun getTargetPlatform(): TargetPlatform {
    // Reports a 64-bit Unix target whatever the remote host is.
    return TargetPlatform(Platform.UNIX, TargetPlatform.Arch.x64bit)
  }

  override fun getTargetConfiguration(): TargetEnvironmentConfiguration {
    return targetConfiguration
  }

  override fun createRequest(): TargetEnvironmentRequest {
    return SshRemoteEnvironmentRequest(targetPlatform)
  }

  override fun prepareRemoteEnvironment(request: TargetEnvironmentRequest, progress: ProgressIndicator): TargetEnvironment {
    // Only requests of the type made by createRequest pass this cast; any other type throws
    // ClassCastException.
    request as SshRemoteEnvironmentRequest
    val configurationData = targetConfiguration.findRemoteCredentials(project)
                             ?: error("No SSH configuration for ${targetConfiguration.displayName}")
    return SshEnvironment(targetConfiguration, request, configurationData.connectionBuilder(project))
  }
}
