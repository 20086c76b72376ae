/*
 * Wraps a message's string data map as a suspend block that passes it to the shared config's
 * message refresh.
 */
package com.torvazo.pushhub

import kotlinx.coroutines.CoroutineScope

internal class RefreshFromMessageBlock(private val data: Map<String, String>) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PushHub.config.refreshFromMessage(data)
    }
}
