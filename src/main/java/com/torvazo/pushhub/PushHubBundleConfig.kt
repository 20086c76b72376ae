/*
 * Reads the bundled pushhub.json and manifest.json assets and turns them into a PushHubConfig, or
 * rejects them with a coded PushHubBundleException. load reads both assets and hands the raw text
 * to parse. parse checks the config in a fixed order: secret-like keys anywhere in the tree,
 * schema and bundle versions, app id, package, minimum SDK version and provider. It then checks
 * that the manifest agrees field by field, and finally compares the config's SHA-256 with the
 * digest the manifest records for it. The nested SemanticVersion parses and orders version strings
 * for the SDK compatibility check.
 */
package com.torvazo.pushhub

import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object PushHubBundleConfig {
    const val CONFIG_ASSET = "pushhub.json"
    const val MANIFEST_ASSET = "manifest.json"
    private const val SUPPORTED_SCHEMA_MAJOR = 1
    /**
     * Keys are lowercased before lookup, so "PrivateKey" or "SERVICE_ACCOUNT" match as well.
     */
    private val forbiddenKeys = setOf(
        "privatekey", "private_key", "servercredential", "serverkey",
        "controlplaneserviceaccountjson", "serviceaccount", "service_account",
    )

    @JvmStatic
    fun load(context: Context): PushHubConfig {
        val configJson = readAsset(context, CONFIG_ASSET)
        val manifestJson = readAsset(context, MANIFEST_ASSET)
        return parse(
            configJson = configJson,
            manifestJson = manifestJson,
            installedPackageName = context.packageName,
            currentSdkVersion = PushHub.VERSION,
        )
    }

    /**
     * Takes the raw JSON text, the installed package and the SDK version as arguments, so it needs
     * no Context.
     */
    internal fun parse(
        configJson: String,
        manifestJson: String,
        installedPackageName: String,
        currentSdkVersion: String,
    ): PushHubConfig {
        try {
            val source = JSONObject(configJson)
            // Runs before any field is read, so a forbidden key wins over every other error code.
            rejectForbiddenFields(source)
            val schemaVersion = source.requiredInt("schemaVersion", "SCHEMA_INVALID")
            // Only major 1 is accepted; both lower and higher values give SCHEMA_UNSUPPORTED.
            if (schemaVersion != SUPPORTED_SCHEMA_MAJOR) {
                throw PushHubBundleException("SCHEMA_UNSUPPORTED", "This configuration requires a newer PushHub SDK.")
            }
            val bundleVersion = source.requiredInt("bundleVersion", "BUNDLE_VERSION_INVALID")
            if (bundleVersion < 1) {
                throw PushHubBundleException("BUNDLE_VERSION_INVALID", "Bundle version must be positive.")
            }
            // runCatching also swallows requiredString's failure, so a missing or blank appId
            // reports APP_ID_INVALID rather than CONFIG_INVALID.
            val appId = runCatching { UUID.fromString(source.requiredString("appId")) }
                .getOrNull() ?: throw PushHubBundleException("APP_ID_INVALID", "The PushHub app id is invalid.")
            val packageName = source.requiredString("packageName")
            if (packageName != installedPackageName) {
                throw PushHubBundleException("PACKAGE_MISMATCH", "This configuration belongs to a different Android package.")
            }
            val endpoint = source.requiredString("apiBaseUrl")
            val publishableKey = source.requiredString("publishableKey")
            val minimumSdkVersion = source.requiredString("minimumSdkVersion")
            // For example, current "1.2.0" against minimum "1.10.0" compares minor 2 with 10,
            // gives a negative result and throws. An unparsable version on either side throws
            // SDK_VERSION_INVALID instead.
            if (compareVersions(currentSdkVersion, minimumSdkVersion) < 0) {
                throw PushHubBundleException("SDK_INCOMPATIBLE", "Update the PushHub SDK before using this configuration.")
            }
            val provider = source.requiredString("provider")
            if (provider != "FCM") {
                throw PushHubBundleException("PROVIDER_UNSUPPORTED", "This provider is not supported by the Android SDK.")
            }
            val environment = source.requiredString("environment")

            val manifest = JSONObject(manifestJson)
            // The appId is compared with UUID.toString, which is lowercase, so the manifest must
            // hold the canonical lowercase form even if pushhub.json used uppercase.
            val matches = manifest.requiredInt("schemaVersion", "MANIFEST_INVALID") == schemaVersion &&
                manifest.requiredInt("bundleVersion", "MANIFEST_INVALID") == bundleVersion &&
                manifest.requiredString("appId") == appId.toString() &&
                manifest.requiredString("packageName") == packageName &&
                manifest.requiredString("provider") == provider &&
                manifest.requiredString("environment") == environment &&
                manifest.requiredString("minimumSdkVersion") == minimumSdkVersion
            if (!matches) {
                throw PushHubBundleException("MANIFEST_MISMATCH", "The configuration manifest does not match pushhub.json.")
            }
            // The digest covers the exact asset text as UTF-8, so any change, even in whitespace,
            // fails. The hex strings are compared ignoring case.
            if (!fileDigest(manifest, CONFIG_ASSET).equals(sha256(configJson), ignoreCase = true)) {
                throw PushHubBundleException("DIGEST_MISMATCH", "The PushHub configuration failed its integrity check.")
            }
            return PushHubConfig(
                appId = appId,
                publishableKey = publishableKey,
                endpoint = endpoint,
                logLevel = PushHubLogLevel.ERROR,
                bundleVersion = bundleVersion,
                packageName = packageName,
                environment = environment,
                provider = provider,
            )
        } catch (error: PushHubBundleException) {
            // Rethrown as-is so that specific codes are not replaced by the generic catch below.
            throw error
        } catch (error: Exception) {
            // Catches everything else, for example a JSONException from unparsable text or a
            // NumberFormatException from an oversized version number.
            throw PushHubBundleException("CONFIG_INVALID", "The PushHub configuration is malformed.")
        }
    }

    /**
     * Any failure to open or read the asset, not only its absence, is reported as ASSET_MISSING.
     */
    private fun readAsset(context: Context, name: String): String = try {
        context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }
    } catch (error: Exception) {
        throw PushHubBundleException("ASSET_MISSING", "Add $name to the application's assets directory.")
    }

    /**
     * Walks nested objects and arrays to any depth; primitive values end the recursion.
     */
    private fun rejectForbiddenFields(value: Any?) {
        when (value) {
            is JSONObject -> value.keys().forEach { key ->
                if (key.lowercase() in forbiddenKeys) {
                    throw PushHubBundleException("SECRET_FIELD_FORBIDDEN", "The client configuration contains a forbidden field.")
                }
                rejectForbiddenFields(value.opt(key))
            }
            is JSONArray -> for (i in 0 until value.length()) rejectForbiddenFields(value.opt(i))
        }
    }

    /**
     * Rejects a missing key, JSON null, or text that is blank after trimming. The trimmed text is
     * returned, so later comparisons use it without surrounding spaces.
     */
    private fun JSONObject.requiredString(name: String): String {
        if (!has(name) || isNull(name)) throw PushHubBundleException("CONFIG_INVALID", "The PushHub configuration is incomplete.")
        val value = optString(name).trim()
        if (value.isEmpty()) throw PushHubBundleException("CONFIG_INVALID", "The PushHub configuration is incomplete.")
        return value
    }

    /**
     * A missing key and a value getInt cannot convert both raise the caller's code, but with
     * different messages.
     */
    private fun JSONObject.requiredInt(name: String, code: String): Int {
        if (!has(name)) throw PushHubBundleException(code, "The PushHub configuration is incomplete.")
        return runCatching { getInt(name) }.getOrElse {
            throw PushHubBundleException(code, "The PushHub configuration is invalid.")
        }
    }

    /**
     * Non-object entries are skipped and the first entry with a matching name is used. A missing
     * files array, or no entry for the name, gives MANIFEST_INVALID.
     */
    private fun fileDigest(manifest: JSONObject, name: String): String {
        val files = manifest.optJSONArray("files")
            ?: throw PushHubBundleException("MANIFEST_INVALID", "The configuration manifest is incomplete.")
        for (index in 0 until files.length()) {
            val file = files.optJSONObject(index) ?: continue
            if (file.optString("name") == name) return file.requiredString("sha256")
        }
        throw PushHubBundleException("MANIFEST_INVALID", "The configuration manifest is incomplete.")
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the result is 64 characters long.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun compareVersions(current: String, minimum: String): Int {
        return SemanticVersion.parse(current).compareTo(SemanticVersion.parse(minimum))
    }

    private data class SemanticVersion(
        val major: Int,
        val minor: Int,
        val patch: Int,
        val preRelease: List<String>,
    ) : Comparable<SemanticVersion> {
        /**
         * Core numbers decide first. After that, a release ranks above any pre-release of the same
         * core, so 1.0.0 is greater than 1.0.0-beta.
         */
        override fun compareTo(other: SemanticVersion): Int {
            if (major != other.major) return major.compareTo(other.major)
            if (minor != other.minor) return minor.compareTo(other.minor)
            if (patch != other.patch) return patch.compareTo(other.patch)
            if (preRelease.isEmpty() && other.preRelease.isNotEmpty()) return 1
            if (preRelease.isNotEmpty() && other.preRelease.isEmpty()) return -1

            // Identifiers are compared pair by pair. Numeric ones rank below alphanumeric ones,
            // and when one list is a prefix of the other, the shorter list is lower: 1.0.0-alpha
            // is less than 1.0.0-alpha.1.
            val count = maxOf(preRelease.size, other.preRelease.size)
            for (index in 0 until count) {
                val lhs = preRelease.getOrNull(index) ?: return -1
                val rhs = other.preRelease.getOrNull(index) ?: return 1
                val lhsNumber = lhs.toIntOrNull()
                val rhsNumber = rhs.toIntOrNull()
                val comparison = when {
                    lhsNumber != null && rhsNumber != null -> lhsNumber.compareTo(rhsNumber)
                    lhsNumber != null -> -1
                    rhsNumber != null -> 1
                    else -> lhs.compareTo(rhs)
                }
                if (comparison != 0) return comparison
            }
            return 0
        }

        companion object {
            fun parse(value: String): SemanticVersion {
                // Allows an optional build suffix after "+" but does not capture it, so build
                // metadata never affects ordering. Leading "v" or missing parts fail the match.
                val match = Regex(
                    "^(\\d+)\\.(\\d+)\\.(\\d+)" +
                        "(?:-([0-9A-Za-z.-]+))?" +
                        "(?:\\+[0-9A-Za-z.-]+)?$",
                ).matchEntire(value)
                    ?: throw PushHubBundleException(
                        "SDK_VERSION_INVALID",
                        "The SDK compatibility version is invalid.",
                    )
                return SemanticVersion(
                    major = match.groupValues[1].toInt(),
                    minor = match.groupValues[2].toInt(),
                    patch = match.groupValues[3].toInt(),
                    preRelease = match.groupValues[4].takeIf { it.isNotEmpty() }
                        ?.split('.')
                        .orEmpty(),
                )
            }
        }
    }
}
