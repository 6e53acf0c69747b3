/*
 * Serializable request messages for preparing and launching an IDE, where kotlinx polymorphic
 * serialization tags each subtype with its SerialName as the discriminator value.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RemDevPrepareAndLaunchIdeRequest {
  /**
   * Tagged "start"; projectPath may be null.
   */
  @Serializable
  @SerialName("start")
  data class RemDevPrepareAndLaunchIdeStartRequest(
    val toolId: String,
    val buildNumber: String,
    val projectPath: String?,
  ) : RemDevPrepareAndLaunchIdeRequest

  /**
   * Tagged "decision"; the decision text is not checked here.
   */
  @Serializable
  @SerialName("decision")
  data class RemDevPrepareAndLaunchIdeDecision(
    val decision: String,
  ) : RemDevPrepareAndLaunchIdeRequest
}
