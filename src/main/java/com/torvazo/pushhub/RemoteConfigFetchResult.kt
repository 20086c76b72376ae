/*
 * Outcome of one config fetch: unchanged with an etag, or raw bytes with etag and signature.
 */
package com.torvazo.pushhub

internal sealed interface RemoteConfigFetchResult {
    data class NotModified(val etag: String?) : RemoteConfigFetchResult
    class Body(val bytes: ByteArray, val etag: String?, val signature: String?) : RemoteConfigFetchResult
}
