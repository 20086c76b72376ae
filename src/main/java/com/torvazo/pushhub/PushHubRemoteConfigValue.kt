/*
 * Each accessor switches on the runtime type of the raw value. Numbers are rendered as text and
 * JSON through RemoteConfigJson, and strings are trimmed before they are parsed.
 */
package com.torvazo.pushhub

import org.json.JSONObject

/**
 * Remote Config değerini istenen türe dönüştürür; dönüştürülemeyen değerler için
 * boş ya da sıfır karşılığını döndürür.
 */
class PushHubRemoteConfigValue internal constructor(
    private val raw: Any?,
    val source: PushHubRemoteConfigSource,
) {
    fun asString(): String = when (val value = raw) {
        null -> ""
        is String -> value
        is Boolean -> value.toString()
        is Number -> RemoteConfigJson.numberText(value)
        else -> value.toString()
    }

    fun asBoolean(): Boolean = when (val value = raw) {
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        is String -> value.trim().lowercase() in TRUE_STRINGS
        else -> false
    }

    /**
     * Integral types convert exactly. Other numbers and numeric strings are truncated toward zero,
     * e.g. "3.9" gives 3. NaN or infinity gives 0.
     */
    fun asLong(): Long = when (val value = raw) {
        is Long, is Int, is Short, is Byte -> value.toLong()
        is Number -> value.toDouble()
            .takeIf(Double::isFinite)
            ?.toLong()
        is String -> value.trim().toLongOrNull()
            ?: value.trim().toDoubleOrNull()?.takeIf(Double::isFinite)?.toLong()
        else -> null
    } ?: 0L

    fun asDouble(): Double = when (val value = raw) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    } ?: 0.0

    fun asJson(): String? = when (val value = raw) {
        null -> null
        is String -> value.trim().takeIf(RemoteConfigJson::isObjectOrArray) ?: JSONObject.quote(value)
        is Boolean -> value.toString()
        is Number -> RemoteConfigJson.numberText(value)
        else -> value.toString()
    }

    override fun toString(): String = "PushHubRemoteConfigValue(source=$source, value=${asString()})"

    private companion object {
        val TRUE_STRINGS = setOf("true", "1", "yes", "on")
    }
}
