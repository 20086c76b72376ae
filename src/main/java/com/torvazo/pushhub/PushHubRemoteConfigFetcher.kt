/*
 * Adapts RemoteConfigFetcher by forwarding etag and timeout unchanged to PushHub.
 */
package com.torvazo.pushhub

internal object PushHubRemoteConfigFetcher : RemoteConfigFetcher {
    override suspend fun fetch(etag: String?, timeoutMillis: Int): RemoteConfigFetchResult =
        PushHub.fetchRemoteConfig(etag, timeoutMillis)
}
