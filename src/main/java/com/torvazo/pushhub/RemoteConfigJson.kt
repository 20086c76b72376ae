/*
 * Converts between org.json objects and Kotlin maps with JSON null turned into Kotlin null,
 * coerces arbitrary values into JSON-friendly types, and compares value maps key by key through a
 * canonical text form that ignores object key order and trailing zeros in numbers.
 */
package com.torvazo.pushhub

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

internal object RemoteConfigJson {
    fun members(json: JSONObject): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)
            // The JSONObject.NULL sentinel becomes Kotlin null, so callers can test for absence
            // with ordinary null checks.
            result[key] = if (value != JSONObject.NULL) value else null
        }
        return result
    }

    fun toJsonObject(values: Map<String, Any?>): JSONObject {
        val json = JSONObject()
        values.forEach { (key, value) -> json.put(key, value) }
        return json
    }

    /**
     * Floats go through their decimal text, so 0.1f becomes 0.1 rather than 0.10000000149011612;
     * NaN and infinite doubles become null; JSON objects and arrays are copied by reparsing their
     * text.
     */
    fun normalize(value: Any?): Any? = when (value) {
        null -> null
        JSONObject.NULL -> null
        is String, is Boolean -> value
        is Float -> value.toString().toDouble()
        is Double -> value.takeIf { it.isFinite() }
        is Number -> value
        is JSONObject -> JSONObject(value.toString())
        is JSONArray -> JSONArray(value.toString())
        is Map<*, *>, is Collection<*>, is Array<*> -> JSONObject.wrap(value) ?: value.toString()
        else -> value.toString()
    }

    /**
     * True only for text that starts with a brace or bracket and also parses as that JSON type, so
     * text with leading whitespace gives false.
     */
    fun isObjectOrArray(text: String): Boolean =
        when {
            text.startsWith("{") -> runCatching { JSONObject(text) }.isSuccess
            text.startsWith("[") -> runCatching { JSONArray(text) }.isSuccess
            else -> false
        }

    // Keys whose canonical form differs between the two maps; a null value counts as absent.
    fun changedKeys(old: Map<String, Any?>, new: Map<String, Any?>): Set<String> =
        (old.keys + new.keys).filterTo(linkedSetOf()) { key ->
            old[key]?.let { canonical(it) } != new[key]?.let { canonical(it) }
        }

    // Stable textual form for comparison: object keys are sorted, numbers lose trailing zeros.
    fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Number -> numberText(value)
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key) + ":" + canonical(value.get(key))
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { index ->
            canonical(value.get(index))
        }
        else -> JSONObject.quote(value.toString())
    }

    /**
     * For example, 1.50 and 1.5 both yield 1.5, and 1000.0 yields 1000; text that BigDecimal
     * cannot parse, such as NaN, falls back to toString.
     */
    fun numberText(number: Number): String = runCatching {
        BigDecimal(number.toString()).stripTrailingZeros().toPlainString()
    }.getOrDefault(number.toString())
}
