/*
 * Bounds how long a caller suspends on an already-started refresh Job, such as a config refresh.
 */
package com.torvazo.pushhub

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

// Waits up to 9 seconds for the config refresh job; yields null on timeout.
internal class RefreshTimeoutBlock(private val refresh: Job) :
    suspend (CoroutineScope) -> Any? {
    /**
     * join returns Unit, so a non-null result means the job has finished; on timeout only the wait
     * is cancelled, not the refresh job.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = withTimeoutOrNull(PushHubDataMessages.CONFIG_REFRESH_WAIT_MILLIS) { refresh.join() }
}
