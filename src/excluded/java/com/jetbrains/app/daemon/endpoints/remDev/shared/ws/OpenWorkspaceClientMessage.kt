/*
 * Models the messages a client sends while a workspace opens; both decoding and encoding go
 * through OpenWorkspaceClientMessageSerializer instead of generated polymorphic handling.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = OpenWorkspaceClientMessageSerializer::class)
internal sealed interface OpenWorkspaceClientMessage {
  @Serializable
  @SerialName("auth-response")
  data class OpenWorkspaceAuthResponse(val response: PromptResponse) : OpenWorkspaceClientMessage

  /**
   * An unrecognized tag decodes here with its raw JSON, and encoding it throws.
   */
  @Serializable
  @SerialName("unknown")
  data class Unknown(val data: JsonObject) : OpenWorkspaceClientMessage
}
