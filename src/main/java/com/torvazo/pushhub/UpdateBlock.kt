/*
 * Sends a prepared JSON update using the service id and key that PushHub.credentials supplies.
 */
package com.torvazo.pushhub

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class UpdateBlock(private val payload: JSONObject) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Exceptions from the update call are not caught here.
        PushHub.credentials { serviceId, key ->
            PushHub.api.update(serviceId, key, payload)
        }
    }
}
