package com.torvazo.pushhub

/**
 * Reads PushHub data message payloads: visible notifications and silent
 * configuration refresh requests.
 */
object PushHubDataMessages {
    const val ACTION_KEY = "pushhub_action"
    const val CONFIG_REFRESH_ACTION = "config_refresh"
    const val CONFIG_VERSION_KEY = "pushhub_config_version"

    const val CONFIG_REFRESH_WAIT_MILLIS: Long = 9_000

    /** Hint used when the message carries no usable version. */
    const val UNKNOWN_VERSION_HINT: Long = Long.MAX_VALUE

    fun notification(data: Map<String, String>): Pair<String, String>? {
        // A missing or blank title returns null, so no notification is shown. A missing body
        // becomes an empty string.
        val title = data["pushhub_title"]?.takeIf { it.isNotBlank() } ?: return null
        val body = data["pushhub_body"].orEmpty()
        return title to body
    }

    fun isConfigRefresh(data: Map<String, String>): Boolean {
        return data[ACTION_KEY] == CONFIG_REFRESH_ACTION
    }

    /**
     * Decide whether a refresh message should contact the backend.
     *
     * A missing or malformed hint always asks for a fetch; a numeric hint
     * asks only when it is newer than the active version.
     */
    fun shouldFetchConfig(data: Map<String, String>, activeVersion: Int): Boolean {
        val announced = announcedVersion(data) ?: return true
        // The Int is widened to Long, so any hint above Int.MAX_VALUE always asks for a fetch.
        return activeVersion < announced
    }

    /** Parse a numeric hint. Values behind the active version are valid no-ops. */
    fun announcedVersion(data: Map<String, String>): Long? {
        // Surrounding whitespace is trimmed. Non-numeric or empty text gives null.
        return data[CONFIG_VERSION_KEY]?.trim()?.toLongOrNull()
    }

    /**
     * Negative hints clamp to 0, so "-5" gives 0. A missing or unparsable hint gives
     * Long.MAX_VALUE.
     */
    fun refreshHint(data: Map<String, String>): Long =
        announcedVersion(data)?.coerceAtLeast(0L) ?: UNKNOWN_VERSION_HINT
}
