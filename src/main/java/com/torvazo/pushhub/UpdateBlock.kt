/*
 * Sends a prepared JSON update using the installation id and credential that PushHub.credentials
 * supplies.
 */
package com.torvazo.pushhub

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class UpdateBlock(private val payload: JSONObject) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Exceptions from the update call are not caught here.
        PushHub.credentials { id, credential ->
            PushHub.api.update(id, credential, payload)
        }
    }
}
