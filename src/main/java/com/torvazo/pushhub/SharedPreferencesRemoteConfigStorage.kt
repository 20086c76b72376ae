package com.torvazo.pushhub

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed storage for the remote-config state.
 *
 * The state is bound to [scope]: a value written under a different scope reads as a miss.
 * Trusted signing keys and the refresh-hint watermark are stored without a scope.
 */
internal class SharedPreferencesRemoteConfigStorage(
  context: Context,
  private val scope: String
) : RemoteConfigStorage {
  private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  /**
   * The stored scope must match this instance's scope exactly. A missing scope key reads as null
   * and never matches, so state from another scope is a miss.
   */
  override fun read(): String? = if (prefs.getString("scope", null) == scope) {
    prefs.getString("state", null)
  } else {
    null
  }

  override fun write(value: String) {
    // The scope and state go in one edit, so they are written together.
    prefs.edit().putString("scope", scope).putString("state", value).apply()
  }

  override fun readTrustedKeys(): String? = prefs.getString(TRUSTED_KEYS, null)

  override fun writeTrustedKeys(value: String?) {
    val edit = prefs.edit()
    if (value == null) {
      edit.remove(TRUSTED_KEYS)
    } else {
      edit.putString(TRUSTED_KEYS, value)
    }
    edit.apply()
  }

  /**
   * A missing hint reads as 0, the same value a non-positive write leaves behind.
   */
  override fun readRefreshHint(): Long = prefs.getLong(REFRESH_HINT, 0L)

  override fun writeRefreshHint(value: Long) {
    val edit = prefs.edit()
    // A non-positive watermark clears the stored hint.
    if (value <= 0L) {
      edit.remove(REFRESH_HINT)
    } else {
      edit.putLong(REFRESH_HINT, value)
    }
    edit.apply()
  }

  companion object {
    const val FILE = "pushhub.remote_config"
    const val TRUSTED_KEYS = "trusted_signing_keys"
    const val REFRESH_HINT = "refresh_hint_version"

    /**
     * Stores the watermark carried by a refresh-hint data message. Only ever raises the stored
     * watermark.
     */
    fun recordRefreshHint(context: Context, data: Map<String, String>) {
      val incoming = PushHubDataMessages.refreshHint(data)
      val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
      // An incoming watermark only replaces the stored one when it is strictly greater, so a stale
      // or repeated hint never lowers it.
      if (incoming > prefs.getLong(REFRESH_HINT, 0L)) {
        prefs.edit().putLong(REFRESH_HINT, incoming).apply()
      }
    }
  }
}
