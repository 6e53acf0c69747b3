/*
 * Sets up and tears down an execution target environment over an SSH session. The companion
 * `create()` connects through the `ConnectionBuilder` and passes four empty maps to the
 * constructor. The constructor's `init` block resolves the request's pending promises. `create()`
 * then fills those same map objects with volumes and tunnels, so the instance sees every entry
 * added later. Processes start asynchronously through the builder, and `shutdown()` removes the
 * tunnels before closing the session. The remaining helpers build upload file filters and rsync
 * exclusions from module exclude roots and the IDE's ignored-files list.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.target.HostPort
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironment.DownloadRoot
import com.intellij.execution.target.TargetEnvironment.DownloadableVolume
import com.intellij.execution.target.TargetEnvironment.LocalPortBinding
import com.intellij.execution.target.TargetEnvironment.TargetPath
import com.intellij.execution.target.TargetEnvironment.TargetPortBinding
import com.intellij.execution.target.TargetEnvironment.UploadRoot
import com.intellij.execution.target.TargetEnvironment.UploadableVolume
import com.intellij.execution.target.TargetEnvironmentAwareRunProfileState.TargetProgressIndicator
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.remote.DeferredRemoteProcess
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.RemoteProcess
import com.intellij.ssh.ConnectionBuilder
import com.intellij.ssh.SshSession
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.runAsync
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Predicate

/**
 * Only `create()` can build an instance. The volume and port maps it receives are still empty at
 * construction time and are filled afterwards by `create()`.
 */
internal class SshEnvironment private constructor(
  targetConfiguration: SshTargetEnvironmentConfiguration,
  override val request: SshRemoteEnvironmentRequest,
  private val connectionBuilder: ConnectionBuilder,
  private val connection: SshSession,
  override val uploadVolumes: Map<UploadRoot, UploadableVolume>,
  override val downloadVolumes: Map<DownloadRoot, DownloadableVolume>,
  override val targetPortBindings: Map<TargetPortBinding, Int>,
  override val localPortBindings: Map<LocalPortBinding, HostPort>
) : TargetEnvironment(request) {

  override val targetPlatform: TargetPlatform = request.targetPlatform

  /**
   * Runs during `create()`, right after the session connects and before any volume is set up.
   * Every promise in the request is therefore resolved by the time the environment is returned.
   */
  init {
    request.connectionBuilderPromise.setResult(connectionBuilder)

    // Each requested upload root is created on the remote host, and its promise receives whatever
    // `createRemoteDirectory` returns.
    for ((requestedRemoteRootPath, remoteRootPromise) in request.uploadRootPromises) {
      remoteRootPromise.setResult(createRemoteDirectory(connectionBuilder, targetPlatform.platform, targetConfiguration,
                                                        requestedRemoteRootPath))
    }

    // Each requested target port gets a local tunnel on a random local port, and the promise
    // receives that chosen local port.
    for ((targetPort, localPortPromise) in request.portPromises) {
      localPortPromise.setResult(connection.addLocalTunnelWithRandomLocalPort("localhost", targetPort))
    }

    // This is the reverse direction: a remote tunnel on a random remote port forwards to the given
    // local port, and the promise gets "localhost" with that remote port.
    for ((localPort, targetPortPromise) in request.localPortPromises) {
      val remotePort = connection.addRemoteTunnelWithRandomRemotePort("localhost", localPort)
      targetPortPromise.setResult(HostPort("localhost", remotePort))
    }
  }

  override fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process {
    val commands: List<String>
    try {
      // A zero timeout means the commands must already be collected. An unresolved promise becomes
      // an `ExecutionException`, and a null result fails on `!!`.
      commands = commandLine.collectCommands().blockingGet(0, TimeUnit.SECONDS)!!
    }
    catch (err: TimeoutException) {
      throw ExecutionException("Failed to create SSH process due to timeout", err)
    }
    // The working directory and environment variables are copied into a `GeneralCommandLine`,
    // which is the form the connection builder's process builder accepts.
    val generalCommandLine = GeneralCommandLine(commands)
    generalCommandLine.setWorkDirectory(commandLine.workingDirectory)
    generalCommandLine.withEnvironment(commandLine.environmentVariables)
    // The SSH process is started on a pooled thread and exposed through a deferred process
    val promise: Promise<RemoteProcess> = runAsync {
      connectionBuilder.processBuilder(generalCommandLine).start()
    }

    // Returns at once, so the caller may hold the `Process` before the SSH command has actually
    // started.
    return DeferredRemoteProcess(promise)
  }

  /**
   * Removal is chained with then(), so only tunnels whose promises resolved are removed. The tunnels
   * that create() opened for the port bindings are removed too, then the session is closed. Each
   * failure is logged at info level, so one failed removal does not stop the rest.
   */
  override fun shutdown() {
    for ((_, localPortPromise) in request.portPromises) {
      localPortPromise.then { localPort ->
        try {
          connection.removeLocalTunnel(localPort)
        }
        catch (err: Throwable) {
          LOG.info(err)
        }
      }
    }

    for ((_, targetPortPromise) in request.localPortPromises) {
      targetPortPromise.then { hostPort ->
        try {
          connection.removeRemoteTunnel(hostPort.port)
        }
        catch (err: Throwable) {
          LOG.info(err)
        }
      }
    }

    for (localPort in targetPortBindings.values) {
      try {
        connection.removeLocalTunnel(localPort)
      }
      catch (err: Throwable) {
        LOG.info(err)
      }
    }

    for (hostPort in localPortBindings.values) {
      try {
        connection.removeRemoteTunnel(hostPort.port)
      }
      catch (err: Throwable) {
        LOG.info(err)
      }
    }
    connection.close()
  }

  companion object {
    @NlsSafe
    const val RSYNC = "rsync"


    /**
     * Runs in this order: progress line, connect, construct (which resolves the request promises),
     * upload volumes, download volumes, target-port tunnels, then local-port tunnels. An exception
     * from `connect()` aborts before anything else is set up.
     */
    @JvmStatic
    fun create(
      targetConfiguration: SshTargetEnvironmentConfiguration,
      request: SshRemoteEnvironmentRequest,
      connectionBuilder: ConnectionBuilder,
      credentials: RemoteCredentials,
      targetProgressIndicator: TargetProgressIndicator,
      project: Project?
    ): SshEnvironment {
      val uploadVolumes = HashMap<UploadRoot, UploadableVolume>()
      val downloadVolumes = HashMap<DownloadRoot, DownloadableVolume>()
      val targetPortBindings = HashMap<TargetPortBinding, Int>()
      val localPortBindings = HashMap<LocalPortBinding, HostPort>()

      targetProgressIndicator.addSystemLine(RemoteSdkBundle.message("progress.text.connecting.to.0", connectionBuilder.host))

      val connection = connectionBuilder.connect()
      val sshEnvironment = SshEnvironment(targetConfiguration, request, connectionBuilder,
                                          connection, uploadVolumes, downloadVolumes,
                                          targetPortBindings, localPortBindings)

      // One tracker factory is shared by every upload and download volume.
      val sftpProgressTrackerFactory = makeSftpProgressTrackerFactory()

      val platform = request.targetPlatform.platform

      for (uploadVolume in request.uploadVolumes) {
        val targetRootPath = uploadVolume.targetRootPath
        // Persistent paths are used as given. For a temporary path, the service proposes a path,
        // the directory is created, and the actual directory is stored back in the service under
        // the same key.
        val targetDirectory = when (targetRootPath) {
          is TargetPath.Persistent -> targetRootPath.absolutePath
          is TargetPath.Temporary -> {
            val service = SshTempTargetPathsService.getInstance(project)
            val directory = createRemoteDirectory(connectionBuilder, platform, targetConfiguration,
                                                  service.getTargetPath(targetRootPath, uploadVolume, targetConfiguration))
            service.setTargetPath(targetRootPath, uploadVolume, targetConfiguration, directory)
            directory
          }
        }
        targetProgressIndicator.addSystemLine(RemoteSdkBundle.message("progress.text.set.up.uploading.volume.file.0.ssh.1.2",
                                                                      uploadVolume.localRootPath, connectionBuilder.host, targetDirectory)
        )
        // Upload and download volumes are built the same way; rsync is used only if the target
        // configuration enables it.
        val remoteVolume = NewSshVolume(
          credentials, platform, sftpProgressTrackerFactory, uploadVolume.localRootPath, targetDirectory,
          targetConfiguration.useRsync, project)
        uploadVolumes[uploadVolume] = remoteVolume
      }
      for (downloadVolume in request.downloadVolumes) {
        // A download volume without a local root gets a new temporary directory whose name starts
        // with "intellij-target.".
        val localDirectory = downloadVolume.localRootPath ?: FileUtil.createTempDirectory("intellij-target.", "").toPath()
        val targetRootPath = downloadVolume.targetRootPath
        val targetDirectory = when (targetRootPath) {
          is TargetPath.Persistent -> targetRootPath.absolutePath
          is TargetPath.Temporary -> {
            // Unlike uploads, a temporary download target is created from its parent directory
            // directly, without going through `SshTempTargetPathsService`.
            createRemoteDirectory(connectionBuilder, platform, targetConfiguration, targetRootPath.parentDirectory)
          }
        }
        targetProgressIndicator.addSystemLine(RemoteSdkBundle.message("progress.text.set.up.downloading.volume.file.0.ssh.1.2",
                                                                      localDirectory, connectionBuilder.host, targetDirectory)
        )
        val remoteVolume = NewSshVolume(credentials, platform, sftpProgressTrackerFactory, localDirectory, targetDirectory,
                                        targetConfiguration.useRsync, project)
        downloadVolumes[downloadVolume] = remoteVolume
      }

      for (targetPortBinding in request.targetPortBindings) {
        // A fixed local port is tunnelled as requested and stored unchanged. For example,
        // local=8080 with target=5005 stores 8080. If the local port is null, the randomly chosen
        // port is stored instead.
        val localPort = targetPortBinding.local?.also { localPort ->
          connection.addLocalTunnel(localPort, "localhost", targetPortBinding.target)
        } ?: connection.addLocalTunnelWithRandomLocalPort("localhost", targetPortBinding.target)
        targetPortBindings[targetPortBinding] = localPort
      }
      for (localPortBinding in request.localPortBindings) {
        // Mirrors the loop above: a fixed remote port is used as given, otherwise a random remote
        // port is opened. Either way it is recorded with host "localhost".
        val remotePort = localPortBinding.target?.also { remotePort ->
          connection.addRemoteTunnel(remotePort, "localhost", localPortBinding.local)
        } ?: connection.addRemoteTunnelWithRandomRemotePort("localhost", localPortBinding.local)
        localPortBindings[localPortBinding] = HostPort("localhost", remotePort)
      }
      return sshEnvironment
    }

    @JvmStatic
    fun shouldSuggestRsync(): Boolean {
      // Rsync is suggested only when the general registry key is on, and on Windows the
      // Windows-specific key must also be on.
      if (!Registry.`is`("ide.targets.use.rsync")) return false
      if (SystemInfo.isWindows && !Registry.`is`("ide.targets.rsync.enabled.on.windows")) return false
      return true
    }

    /**
     * Returns null, meaning no filtering, when there is no project or the local root is not found
     * in the VFS. Example: with root /p and excluded /p/out, /p/src/a.kt is accepted, while
     * /p/out/x and /q/b are rejected.
     */
    internal fun getSshUploadFileFilter(localRoot: File, project: Project?): Predicate<File>? {
      if (project == null) {
        return null
      }
      val virtualFile = VfsUtil.findFileByIoFile(localRoot, false) ?: return null
      // Null when no exclude roots lie under the root; the `?: true` in the predicate then accepts
      // every file under the root.
      val filesToIgnore = getExcludedFromProjectChildren(virtualFile, project)?.map { file -> file.toNioPath().toFile() }
      // Accepts files under the local root that are not inside an excluded directory
      return Predicate { file ->
        FileUtil.isAncestor(localRoot, file, false) &&
        filesToIgnore?.none { ignored -> FileUtil.isAncestor(ignored, file, false) } ?: true
      }
    }

    /**
     * Collects the exclude roots of every module that lie strictly under `localRoot`, so the root
     * itself never counts. It returns null rather than an empty list.
     */
    private fun getExcludedFromProjectChildren(localRoot: VirtualFile, project: Project): List<VirtualFile>? {
      val result = ArrayList<VirtualFile>()
      for (module in ModuleManager.getInstance(project).modules) {
        val manager = ModuleRootManager.getInstance(module)
        for (excludeRoot in manager.excludeRoots) {
          if (VfsUtil.isAncestor(localRoot, excludeRoot, true)) {
            result.add(excludeRoot)
          }
        }
      }
      return if (result.isEmpty()) null else result
    }

    internal fun getRsyncExclusions(localRoot: File, project: Project?): List<String>? {
      if (project == null) {
        return null
      }
      // Null for a missing project or a root unknown to the VFS; otherwise the list always
      // contains at least ".idea".
      val virtualFile = VfsUtil.findFileByIoFile(localRoot, false) ?: return null
      val result: ArrayList<String> = ArrayList()
      val excluded: List<VirtualFile>? = getExcludedFromProjectChildren(virtualFile, project)
      if (excluded != null) {
        if (excluded.isNotEmpty()) {
          for (file in excluded) {
            // A leading slash anchors the pattern to the transfer root, so rsync skips only that
            // directory. For example, /p/out under /p becomes "/out". Roots without a relative
            // path are skipped.
            val relativePath = VfsUtil.findRelativePath(virtualFile, file, '/')
            if (relativePath != null) {
              result.add("/$relativePath")
            }
          }
        }
      }
      val fileTypeManager = FileTypeManager.getInstance()
      val ignoredList: String = fileTypeManager.ignoredFilesList
      // The ignored-files setting is semicolon-separated, and empty pieces are dropped. For
      // example, "*.pyc;.git;" gives ["*.pyc", ".git"].
      val ignoredPatterns: List<String> = ignoredList.split(";").filter { pattern -> pattern.isNotEmpty() }
      result.addAll(ignoredPatterns)
      // Added last and unconditionally, so the project's .idea directory is excluded from every
      // rsync transfer.
      result.add(".idea")
      return if (result.isEmpty()) null else result
    }
  }
}
