/*
 * Turns a JSON config body into a typed snapshot holding the version, the etag the caller passes
 * in, the parameter values with nulls dropped, and an optional fetch interval.
 */
package com.torvazo.pushhub

import org.json.JSONObject

internal data class RemoteConfigFetched(
    val version: Int,
    val etag: String?,
    val values: Map<String, Any>,
    val minimumFetchIntervalSeconds: Long?,
) {
    companion object {
        fun parse(body: String, etag: String?): RemoteConfigFetched {
            val json = JSONObject(body)
            val parameters = json.optJSONObject("parameters") ?: JSONObject()
            // A missing or JSON-null interval stays null, and a negative value such as -30 is
            // clamped to 0.
            val interval = if (json.has("minimumFetchIntervalSeconds") && !json.isNull("minimumFetchIntervalSeconds")) {
                json.getLong("minimumFetchIntervalSeconds").coerceAtLeast(0L)
            } else {
                null
            }
            // An absent or non-numeric version becomes 0.
            return RemoteConfigFetched(
                version = json.optInt("version", 0),
                etag = etag,
                values = RemoteConfigJson.members(parameters).filterNotNullValues(),
                minimumFetchIntervalSeconds = interval,
            )
        }

        /**
         * Copies into a LinkedHashMap, so the input's iteration order survives while null values
         * are dropped.
         */
        private fun Map<String, Any?>.filterNotNullValues(): Map<String, Any> =
            LinkedHashMap<String, Any>().also { result ->
                forEach { (key, value) -> if (value != null) result[key] = value }
            }
    }
}
