/*
 * Models the messages about opening a workspace: progress counts, an authentication prompt,
 * success, an error, and a fallback holding raw JSON. The whole sealed interface is serialized
 * through OpenWorkspaceDaemonMessageSerializer rather than the default sealed-class handling.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = OpenWorkspaceDaemonMessageSerializer::class)
sealed interface OpenWorkspaceDaemonMessage {

    @Serializable
    @SerialName("progress")
    data class OpenWorkspaceProgress(
        val completed: Int,
        val estimated: Int
    ): OpenWorkspaceDaemonMessage

    @Serializable
    @SerialName("auth-request")
    data class OpenWorkspaceAuthRequest(
        val event : PromptEvent
    ): OpenWorkspaceDaemonMessage

    @Serializable
    @SerialName("success")
    data object OpenWorkspaceSuccess: OpenWorkspaceDaemonMessage

    /**
     * The OpenError field is written and read by OpenErrorSerializer, not a generated serializer.
     */
    @Serializable
    @SerialName("error")
    data class OpenWorkspaceError(
        @Serializable(OpenErrorSerializer::class)
        val error: OpenError
    ): OpenWorkspaceDaemonMessage

    /**
     * Keeps the message only as a raw JsonObject, with no typed fields.
     */
    @Serializable
    @SerialName("unknown")
    data class Unknown(
        val data: JsonObject
    ): OpenWorkspaceDaemonMessage

}
