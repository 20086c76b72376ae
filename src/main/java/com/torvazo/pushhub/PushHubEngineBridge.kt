/*
 * Turns string-named calls with JSON arguments into PushHub calls and returns strings or JSON.
 * invoke parses the arguments and normalises the name with operation. It reads fields with text,
 * members and strings, then dispatches the call. configure must run before the PushHub calls that
 * need configuration.
 */
package com.torvazo.pushhub

import android.app.Activity
import android.content.Context
import java.util.UUID
import org.json.JSONObject

internal object PushHubEngineBridge {
    /**
     * appId must parse as a UUID after trimming, or UUID.fromString throws. A blank endpoint falls
     * back to DEFAULT_ENDPOINT, and the application context is passed on.
     */
    fun configure(context: Context, appId: String, publishableKey: String, endpoint: String) {
        PushHub.configure(
            context.applicationContext,
            PushHubConfig(
                appId = UUID.fromString(appId.trim()),
                publishableKey = publishableKey,
                endpoint = endpoint.trim().ifEmpty { DEFAULT_ENDPOINT },
            ),
        )
    }

    suspend fun invoke(method: String, json: String, activity: Activity?): String? {
        // Blank input yields empty arguments, while malformed JSON throws from the JSONObject
        // constructor.
        val args = if (json.isBlank()) JSONObject() else JSONObject(json)
        when (operation(method)) {
            "start" -> return PushHub.start()
            "identify" -> PushHub.identify(text(args, "user_id", "userId"), members(args.optJSONObject("attributes")))
            "setconsent" -> {
                // The consent text is trimmed and upper-cased so that it matches an enum constant
                // name. A name with no matching constant makes valueOf throw
                // IllegalArgumentException.
                PushHub.setConsent(PushHubConsent.valueOf(text(args, "consent").trim().uppercase()))
                return ""
            }
            "track" -> {
                // A missing or empty key becomes a random UUID, so each such call gets a distinct
                // key.
                val key = text(args, "idempotency_key", "idempotencyKey").ifEmpty { UUID.randomUUID().toString() }
                PushHub.track(text(args, "name"), strings(args.optJSONObject("properties")), key)
                return ""
            }
            "reportopened" -> {
                // An absent or empty action id is passed as null.
                PushHub.reportOpened(
                    strings(args.optJSONObject("payload")),
                    text(args, "action_id", "actionId").ifEmpty { null },
                )
                return ""
            }
            "requestpermission" -> {
                // Without an activity the request fails rather than being skipped.
                val hostActivity = activity ?: throw IllegalArgumentException("No activity is available to request notification permission.")
                PushHub.requestNotificationPermission(hostActivity)
                return ""
            }
            "reset" -> PushHub.reset()
            "unlinkuser" -> PushHub.unlinkUser()
            else -> throw IllegalArgumentException("Unknown PushHub operation \"$method\".")
        }
        // identify, reset and unlinkuser fall through to here, so they also return an empty
        // string.
        return ""
    }

    fun fetchConfig(force: Boolean, activate: Boolean, done: (Boolean, Boolean?, String) -> Unit) {
        // Success means no error was reported. The message is empty on success and comes from
        // errorMessage on failure.
        val callback = PushHubRemoteConfigCallback { activated, error ->
            done(error == null, activated, error?.let(::errorMessage).orEmpty())
        }
        if (activate) PushHub.config.fetchAndActivate(force, callback)
        else PushHub.config.fetch(force, callback)
    }

    fun activeConfigJson(): String = PushHub.config.activeValuesJson()

    /**
     * Absent optional values are written as JSON null, so every key is present. Enum names are
     * lower-cased.
     */
    fun diagnosticsJson(): String {
        val diagnostics = PushHub.diagnostics()
        return JSONObject()
            .put("configured", diagnostics.configured)
            .put("installationId", diagnostics.installationId ?: JSONObject.NULL)
            .put("version", diagnostics.sdkVersion)
            .put("queuedOperations", diagnostics.queuedOperations)
            .put("consent", diagnostics.consent.name.lowercase())
            .put("state", diagnostics.state.name.lowercase())
            .put("failureCode", diagnostics.failureCode ?: JSONObject.NULL)
            .put("remoteConfigVersion", PushHub.config.activeVersion)
            .toString()
    }

    /**
     * Anonymous classes have an empty simple name, so they are reported as "Error".
     */
    fun errorClass(error: Throwable): String = error::class.java.simpleName.ifEmpty { "Error" }

    /**
     * A null or blank message falls back to the class name; for example, a message-less
     * IllegalStateException gives "IllegalStateException".
     */
    fun errorMessage(error: Throwable): String =
        error.message?.takeIf(String::isNotBlank) ?: errorClass(error)

    // Method names are matched case-insensitively and without underscores.
    internal fun operation(method: String): String = method.replace("_", "").lowercase()

    // Returns the first present, non-null value among the given keys, or an empty string.
    internal fun text(args: JSONObject, vararg keys: String): String =
        keys.firstNotNullOfOrNull { key ->
            if (args.has(key) && !args.isNull(key)) args.get(key).toString() else null
        }.orEmpty()

    // JSON nulls are mapped to Kotlin nulls.
    internal fun members(json: JSONObject?): Map<String, Any?> =
        json?.keys()?.asSequence()?.associateWith { key ->
            json.get(key).takeUnless { value -> value == JSONObject.NULL }
        }.orEmpty()

    /**
     * Entries with null values are dropped and the rest are converted to text, so {"a":1,"b":null}
     * gives {"a":"1"}.
     */
    internal fun strings(json: JSONObject?): Map<String, String> =
        members(json).mapNotNull { (key, value) -> value?.let { key to it.toString() } }.toMap()

    private const val DEFAULT_ENDPOINT = "https://api.sample-vendor.example/api/v1"
}
