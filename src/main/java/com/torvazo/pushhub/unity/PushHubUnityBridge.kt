/*
 * Exposes PushHub as static methods that a Unity layer can call, forwarding each call to PushHub.
 * Suspending PushHub calls run inside runBlocking, so they block the calling thread until they
 * finish. JSON text from the caller is turned into a map by map before it reaches identify and
 * track. Remote-config outcomes are reported through PushHubUnityConfigCallback.
 */
package com.torvazo.pushhub.unity

import android.app.Activity
import com.torvazo.pushhub.PushHub
import com.torvazo.pushhub.PushHubConfig
import com.torvazo.pushhub.PushHubConsent
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

object PushHubUnityBridge {
    @JvmStatic
    fun configure(appId: String, key: String, endpoint: String) {
        // Only the Unity activity's application context is passed on. appId must parse as a UUID,
        // or UUID.fromString throws IllegalArgumentException.
        val activity = currentActivity()
        PushHub.configure(
            activity.applicationContext,
            PushHubConfig(
                appId = UUID.fromString(appId),
                publishableKey = key,
                endpoint = endpoint.ifBlank { "https://api.service.example/api/v1" },
            ),
        )
    }

    @JvmStatic
    fun start(): String = runBlocking { PushHub.start() }

    @JvmStatic
    fun requestPermission() {
        PushHub.requestNotificationPermission(currentActivity())
    }

    @JvmStatic
    fun identify(userId: String, json: String) = runBlocking {
        PushHub.identify(userId, map(json))
    }

    @JvmStatic
    fun unlinkUser() = runBlocking { PushHub.unlinkUser() }

    @JvmStatic
    fun setConsent(value: String) = runBlocking {
        // Input is upper-cased before valueOf, so any casing of a constant's name matches. A name
        // with no matching constant throws IllegalArgumentException.
        PushHub.setConsent(PushHubConsent.valueOf(value.uppercase()))
    }

    @JvmStatic
    fun track(name: String, json: String, idempotencyKey: String) {
        runBlocking {
            // Every value is turned into a string: JSON null becomes "", and anything else uses
            // toString, so 3 becomes "3".
            PushHub.track(name, map(json).mapValues { (_, v) -> v?.takeUnless { it == JSONObject.NULL }?.toString() ?: "" }, idempotencyKey)
        }
    }

    @JvmStatic
    fun reset() = runBlocking { PushHub.reset() }

    @JvmStatic
    fun configFetchAndActivate(force: Boolean, callback: PushHubUnityConfigCallback) {
        // Success means no error was given. The error text falls back to the exception's class
        // name when it has no message.
        PushHub.config.fetchAndActivate(force) { changed, error ->
            callback.onComplete(error == null, changed, error?.message ?: error?.javaClass?.simpleName)
        }
    }

    @JvmStatic
    fun configFetch(force: Boolean, callback: PushHubUnityConfigCallback) {
        // fetched fills both success and result, so a false fetch is reported as a failure even
        // when error is null.
        PushHub.config.fetch(force) { fetched, error ->
            callback.onComplete(fetched, fetched, error?.message ?: error?.javaClass?.simpleName)
        }
    }

    @JvmStatic
    fun configActivate(): Boolean = PushHub.config.activate()

    @JvmStatic
    fun configActiveValues(): String = PushHub.config.activeValuesJson()

    @JvmStatic
    fun configSetMinimumFetchInterval(seconds: Long) {
        PushHub.config.minimumFetchIntervalSeconds = seconds
    }

    // Looked up reflectively so the bridge has no compile-time dependency on Unity.
    private fun currentActivity(): Activity {
        val unityPlayer = Class.forName("com.unity3d.player.UnityPlayer")
        // get(null) reads the static field. A null field fails the cast to Activity.
        return unityPlayer.getField("currentActivity").get(null) as Activity
    }

    // Accepts either a plain JSON object or parallel "keys"/"values" arrays.
    private fun map(json: String): Map<String, Any?> {
        val source = JSONObject(json)
        if (source.has("keys") && source.has("values")) {
            val keys = source.getJSONArray("keys")
            val values = source.getJSONArray("values")
            // Pairs stop at the shorter array, so keys ["a","b","c"] with values [1,2] give {a=1,
            // b=2}. A repeated key keeps its last value.
            return (0 until minOf(keys.length(), values.length())).associate { index ->
                keys.getString(index) to values.opt(index)
            }
        }
        // Any object with both "keys" and "values" fields takes the array path above instead.
        return source.keys().asSequence().associateWith(source::opt)
    }
}
