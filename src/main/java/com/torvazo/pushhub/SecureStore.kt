/*
 * Persists PushHub installation identity, tokens, consent, timestamps and a queue of pending
 * operations in one SharedPreferences, which create builds over an encrypted file. Each property
 * reads or writes its own key on every access, so the object caches nothing. The queue is a JSON
 * array string under one key. enqueue and removePending both read it back through pending(), which
 * prunes it, and then rewrite the whole array. clear wipes every key, the queue included.
 */
package com.torvazo.pushhub

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

internal class SecureStore(private val prefs: SharedPreferences) : PushHubInstallationStore {
    /**
     * The setters use apply(), which updates memory at once and writes to disk asynchronously.
     * Setting null removes the key.
     */
    override var installationId: String?
        get() = prefs.getString("installation_id", null)
        set(value) = prefs.edit().putString("installation_id", value).apply()

    override var credential: String?
        get() = prefs.getString("credential", null)
        set(value) = prefs.edit().putString("credential", value).apply()

    override var deviceToken: String?
        get() = prefs.getString("device_token", null)
        set(value) = prefs.edit().putString("device_token", value).apply()

    override var pendingDeviceToken: String?
        get() = prefs.getString("pending_device_token", null)
        set(value) = prefs.edit().putString("pending_device_token", value).apply()

    /**
     * A stored name that matches no PushHubConsent constant makes valueOf throw, and runCatching
     * turns that into UNKNOWN, the same as a missing key.
     */
    var consent: PushHubConsent
        get() = runCatching { PushHubConsent.valueOf(prefs.getString("consent", PushHubConsent.UNKNOWN.name)!!) }
            .getOrDefault(PushHubConsent.UNKNOWN)
        set(value) = prefs.edit().putString("consent", value.name).apply()

    /**
     * Nullable longs go through longOrNull and putLongOrRemove, so an absent key reads as null and
     * not as 0.
     */
    override var registeredAt: Long?
        get() = longOrNull(prefs, "registered_at")
        set(value) = putLongOrRemove(prefs, "registered_at", value)

    override var lastTokenRefreshAt: Long?
        get() = longOrNull(prefs, "last_token_refresh_at")
        set(value) = putLongOrRemove(prefs, "last_token_refresh_at", value)

    override var lastTokenRefreshStatus: String?
        get() = prefs.getString("last_token_refresh_status", null)
        set(value) = prefs.edit().putString("last_token_refresh_status", value).apply()

    override var lastErrorCode: String?
        get() = prefs.getString("last_error_code", null)
        set(value) = prefs.edit().putString("last_error_code", value).apply()

    override var lastSdkVersion: String?
        get() = prefs.getString("last_sdk_version", null)
        set(value) = prefs.edit().putString("last_sdk_version", value).apply()

    override var lastContextFingerprint: String?
        get() = prefs.getString("last_context_fingerprint", null)
        set(value) = prefs.edit().putString("last_context_fingerprint", value).apply()

    var lastReceivedAt: Long?
        get() = longOrNull(prefs, "last_received_at")
        set(value) = putLongOrRemove(prefs, "last_received_at", value)

    var lastOpenedAt: Long?
        get() = longOrNull(prefs, "last_opened_at")
        set(value) = putLongOrRemove(prefs, "last_opened_at", value)

    // Skips unreadable entries and drops those older than seven days.
    fun pending(): List<PendingOperation> {
        // A stored value that is not a valid JSON array gives an empty queue instead of an
        // exception.
        val array = runCatching { JSONArray(prefs.getString("pending", "[]")) }.getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull {
            runCatching {
                val value = array.getJSONObject(it)
                // An entry that lacks any of the four fields, or has one of the wrong type, throws
                // here and is dropped by getOrNull.
                PendingOperation(value.getString("id"), value.getString("path"), value.getString("body"), value.getLong("createdAt"))
            }.getOrNull()
        }.filter { System.currentTimeMillis() - it.createdAt < 7L * 24L * 60L * 60L * 1_000L }
    }

    fun enqueue(operation: PendingOperation) {
        // Keeps the newest 100. With 100 entries stored, adding one drops the oldest. Ids are not
        // checked, so the same id can be queued twice.
        val values = (pending() + operation).takeLast(100)
        val array = JSONArray()
        values.forEach {
            array.put(JSONObject().put("id", it.id).put("path", it.path).put("body", it.body).put("createdAt", it.createdAt))
        }
        prefs.edit().putString("pending", array.toString()).apply()
    }

    fun removePending(id: String) {
        val array = JSONArray()
        // Because the list is rebuilt from pending(), its pruning is saved too, so stale and
        // unreadable entries disappear even when no id matches.
        pending().filterNot { it.id == id }.forEach {
            array.put(JSONObject().put("id", it.id).put("path", it.path).put("body", it.body).put("createdAt", it.createdAt))
        }
        prefs.edit().putString("pending", array.toString()).apply()
    }

    fun clear() = prefs.edit().clear().apply()

    private fun longOrNull(prefs: SharedPreferences, name: String): Long? = if (prefs.contains(name)) prefs.getLong(name, 0L) else null

    private fun putLongOrRemove(prefs: SharedPreferences, name: String, value: Long?) {
        val editor = prefs.edit()
        if (value == null) editor.remove(name) else editor.putLong(name, value)
        editor.apply()
    }

    companion object {
        fun create(context: Context): SecureStore {
            // Key names are encrypted with AES256-SIV and values with AES256-GCM, under a
            // MasterKey that the library keeps in the Android Keystore.
            val preferences = EncryptedSharedPreferences.create(
                context, "pushhub.secure", MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            return SecureStore(preferences)
        }
    }
}
