package com.torvazo.pushhub

/**
 * Receives the last known etag so the server can answer NotModified.
 */
internal fun interface RemoteConfigFetcher {
    suspend fun fetch(etag: String?, timeoutMillis: Int): RemoteConfigFetchResult
}

/**
 * Downloads the config with [etag] and the config's fetch timeout. Null when the server answers
 * not modified; otherwise the body, verified when there is a [verifier], parsed and paired with it.
 */
internal suspend fun fetchFromServer(
    fetcher: RemoteConfigFetcher,
    etag: String?,
    config: PushHubRemoteConfig,
    verifier: RemoteConfigSignatureVerifier?,
): Pair<RemoteConfigFetched, RemoteConfigFetchResult.Body>? =
    when (val result = fetcher.fetch(etag, (config.fetchTimeoutSeconds * 1_000).toInt())) {
        is RemoteConfigFetchResult.NotModified -> null
        is RemoteConfigFetchResult.Body -> {
            verifier?.verify(result.bytes, result.signature)
            RemoteConfigFetched.parse(String(result.bytes, Charsets.UTF_8), result.etag) to result
        }
    }
