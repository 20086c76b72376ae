package com.torvazo.pushhub

/**
 * Receives the last known etag so the server can answer NotModified.
 */
internal fun interface RemoteConfigFetcher {
    suspend fun fetch(etag: String?, timeoutMillis: Int): RemoteConfigFetchResult
}
