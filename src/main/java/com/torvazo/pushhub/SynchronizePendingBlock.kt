/*
 * Checks configuration, then synchronizes, then flushes queued pending operations, in that order.
 */
package com.torvazo.pushhub

import kotlinx.coroutines.CoroutineScope

internal class SynchronizePendingBlock : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PushHub.checkConfigured()
        PushHub.coordinator.synchronize()
        PushHub.flushPending()
    }
}
