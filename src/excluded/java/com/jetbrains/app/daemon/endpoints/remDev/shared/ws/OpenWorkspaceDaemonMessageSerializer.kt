/*
 * Converts the messages the daemon sends while opening a workspace to and from tagged JSON, in the
 * same way as the client serializer. Decoding passes the tag to a lambda that chooses among four
 * known variants (progress, auth request, success and error) and otherwise falls back to Unknown.
 * Encoding dispatches on the concrete type and writes the matching tag.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import com.jetbrains.app.daemon.endpoints.runtime.shared.deserialize
import com.jetbrains.app.daemon.endpoints.runtime.shared.serialize
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object OpenWorkspaceDaemonMessageSerializer : KSerializer<OpenWorkspaceDaemonMessage> {
  /**
   * Unknown's descriptor stands for every variant, because the concrete shape is chosen only after
   * the tag has been read.
   */
  override val descriptor: SerialDescriptor = OpenWorkspaceDaemonMessage.Unknown.serializer().descriptor

  override fun deserialize(decoder: Decoder): OpenWorkspaceDaemonMessage {
    // For example, a tag of "progress" yields the OpenWorkspaceProgress serializer, while "done"
    // or any other unlisted tag yields the Unknown serializer.
    return decoder.deserialize { discriminator ->
      when (discriminator) {
        "success" -> OpenWorkspaceDaemonMessage.OpenWorkspaceSuccess.serializer()
        "progress" -> OpenWorkspaceDaemonMessage.OpenWorkspaceProgress.serializer()
        "error" -> OpenWorkspaceDaemonMessage.OpenWorkspaceError.serializer()
        "auth-request" -> OpenWorkspaceDaemonMessage.OpenWorkspaceAuthRequest.serializer()
        else -> OpenWorkspaceDaemonMessage.Unknown.serializer()
      }
    }
  }

  override fun serialize(encoder: Encoder, value: OpenWorkspaceDaemonMessage) {
    when (value) {
      is OpenWorkspaceDaemonMessage.OpenWorkspaceProgress ->
        encoder.serialize(OpenWorkspaceDaemonMessage.OpenWorkspaceProgress.serializer(), value, "progress")
      is OpenWorkspaceDaemonMessage.OpenWorkspaceAuthRequest ->
        encoder.serialize(OpenWorkspaceDaemonMessage.OpenWorkspaceAuthRequest.serializer(), value, "auth-request")
      is OpenWorkspaceDaemonMessage.OpenWorkspaceSuccess ->
        encoder.serialize(OpenWorkspaceDaemonMessage.OpenWorkspaceSuccess.serializer(), value, "success")
      is OpenWorkspaceDaemonMessage.OpenWorkspaceError ->
        encoder.serialize(OpenWorkspaceDaemonMessage.OpenWorkspaceError.serializer(), value, "error")
      is OpenWorkspaceDaemonMessage.Unknown -> error("Cannot serialize Unknown")
    }
  }
}
