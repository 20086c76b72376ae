/*
 * Keeps the remote config's persisted state: the active snapshot, an optional fetched snapshot not
 * yet active, the time of the last fetch, the server's minimum fetch interval and a flag to force
 * the next fetch. toJson writes it as one JSON envelope that parse reads back.
 */
package com.torvazo.pushhub

import org.json.JSONObject

internal data class RemoteConfigState(
    val active: RemoteConfigSnapshot,
    val fetched: RemoteConfigSnapshot?,
    val lastFetchTimeMillis: Long,
    val serverMinimumFetchIntervalSeconds: Long,
    val forceNextFetch: Boolean = false,
) {
    /**
     * Takes the higher of the two snapshot versions, and a missing fetched snapshot counts as 0.
     * For example, active 3 and fetched 5 give 5.
     */
    val knownVersion: Long get() = maxOf(active.version, fetched?.version ?: 0).toLong()

    fun toJson(): String = JSONObject()
        .put("schema", 2)
        .put("active", active.toJson())
        .put("fetched", fetched?.toJson() ?: JSONObject.NULL)
        .put("lastFetchTimeMillis", lastFetchTimeMillis)
        .put("serverMinimumFetchIntervalSeconds", serverMinimumFetchIntervalSeconds)
        .put("forceNextFetch", forceNextFetch)
        .toString()

    companion object {
        val EMPTY = RemoteConfigState(
            active = RemoteConfigSnapshot.EMPTY,
            fetched = null,
            lastFetchTimeMillis = 0L,
            serverMinimumFetchIntervalSeconds = 0L,
        )

        // Invalid JSON text makes the JSONObject constructor throw. Any missing field falls back
        // to a default: active to EMPTY, fetched to null, the numbers to 0 and the flag to false.
        // The "schema" field is written but never read.
        fun parse(text: String): RemoteConfigState {
            val json = JSONObject(text)
            val active = json.optJSONObject("active")
                ?.let(RemoteConfigSnapshot::parse)
                ?: RemoteConfigSnapshot.EMPTY
            val fetched = json.optJSONObject("fetched")?.let(RemoteConfigSnapshot::parse)
            return RemoteConfigState(
                active = active,
                fetched = fetched,
                lastFetchTimeMillis = json.optLong("lastFetchTimeMillis", 0L),
                serverMinimumFetchIntervalSeconds = json.optLong("serverMinimumFetchIntervalSeconds", 0L),
                forceNextFetch = json.optBoolean("forceNextFetch", false),
            )
        }
    }
}
