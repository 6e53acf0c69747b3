/*
 * Converts client messages to and from JSON using a string tag. On decode, the shared deserialize
 * helper hands the tag to a lambda that picks the serializer for that variant, and any tag it does
 * not match falls back to Unknown. On encode, each variant is written with its own serializer and
 * tag, and these tags are kept equal to the SerialName values.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import com.jetbrains.app.daemon.endpoints.runtime.shared.deserialize
import com.jetbrains.app.daemon.endpoints.runtime.shared.serialize
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object OpenWorkspaceClientMessageSerializer : KSerializer<OpenWorkspaceClientMessage> {
  override val descriptor: SerialDescriptor = OpenWorkspaceClientMessage.Unknown.serializer().descriptor

  override fun deserialize(decoder: Decoder): OpenWorkspaceClientMessage {
    return decoder.deserialize { discriminator ->
      when (discriminator) {
        "auth-response" -> OpenWorkspaceClientMessage.OpenWorkspaceAuthResponse.serializer()
        else -> OpenWorkspaceClientMessage.Unknown.serializer()
      }
    }
  }

  override fun serialize(encoder: Encoder, value: OpenWorkspaceClientMessage) {
    when (value) {
      is OpenWorkspaceClientMessage.OpenWorkspaceAuthResponse ->
        encoder.serialize(OpenWorkspaceClientMessage.OpenWorkspaceAuthResponse.serializer(), value, "auth-response")
      is OpenWorkspaceClientMessage.Unknown -> error("Cannot serialize Unknown")
    }
  }
}
