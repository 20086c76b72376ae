/*
 * Stores the whole configuration as one JSON string under a fixed key in private SharedPreferences
 * and reads it back. write encodes the config and stores it only when the text differs from what
 * is already saved. read fetches the string and passes it to decode. decode returns null instead
 * of throwing when the string is missing, malformed or has another schema version.
 */
package com.torvazo.pushhub

import android.content.Context
import org.json.JSONObject
import java.util.UUID

/**
 * PushHub yapılandırmasını cihazda tek bir JSON kaydı olarak tutar.
 */
internal object PushHubPersistedConfiguration {
    const val FILE = "pushhub.configuration"
    const val KEY = "app_configuration"
    /**
     * Changing this value makes decode return null for every record stored under the old value.
     */
    private const val SCHEMA = 1

    fun read(context: Context): PushHubConfig? =
        decode(context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null))

    fun write(context: Context, config: PushHubConfig) {
        val preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val encoded = encode(config)
        // Skips the asynchronous apply when the stored text is already identical, so an unchanged
        // config causes no edit.
        if (preferences.getString(KEY, null) != encoded) {
            preferences.edit().putString(KEY, encoded).apply()
        }
    }

    fun encode(config: PushHubConfig): String = JSONObject()
        .put("schema", SCHEMA)
        .put("appId", config.appId.toString())
        .put("publishableKey", config.publishableKey)
        .put("endpoint", config.endpoint)
        .put("logLevel", config.logLevel.name)
        .put("bundleVersion", config.bundleVersion ?: JSONObject.NULL)
        .put("packageName", config.packageName ?: JSONObject.NULL)
        .put("environment", config.environment ?: JSONObject.NULL)
        .put("provider", config.provider ?: JSONObject.NULL)
        .toString()

    fun decode(value: String?): PushHubConfig? = runCatching {
        if (value == null) return null
        val json = JSONObject(value)
        if (json.getInt("schema") != SCHEMA) return null
        PushHubConfig(
            appId = UUID.fromString(json.getString("appId")),
            publishableKey = json.getString("publishableKey"),
            endpoint = json.getString("endpoint"),
            logLevel = runCatching { PushHubLogLevel.valueOf(json.getString("logLevel")) }
                .getOrDefault(PushHubLogLevel.ERROR),
            bundleVersion = if (json.isNull("bundleVersion")) null else json.getInt("bundleVersion"),
            packageName = json.stringOrNull("packageName"),
            environment = json.stringOrNull("environment"),
            provider = json.stringOrNull("provider"),
        )
    }.getOrNull()
}

internal fun JSONObject.stringOrNull(name: String): String? =
    if (isNull(name)) null else getString(name)
