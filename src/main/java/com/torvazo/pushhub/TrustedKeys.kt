package com.torvazo.pushhub

import org.json.JSONObject

object TrustedKeys {
  // Keys are inserted in sorted order so the encoded text is deterministic.
  fun encode(keys: Map<String, String>): String? =
    if (keys.isEmpty()) null else JSONObject().apply { keys.toSortedMap().forEach { (id, key) -> put(id, key) } }.toString()

  /**
   * Null text means no keys are stored and yields an empty map. Text that does not parse as a JSON
   * object of strings yields null instead, so callers can tell the two apart.
   */
  fun decode(text: String?): Map<String, String>? {
    if (text == null) return emptyMap()
    return runCatching {
      val json = JSONObject(text)
      json.keys().asSequence().associateWith(json::getString)
    }.getOrNull()
  }
}
