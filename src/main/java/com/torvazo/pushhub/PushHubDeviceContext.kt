package com.torvazo.pushhub

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** Advisory metadata about the app/device. Invalid values fail closed to null. */
data class PushHubDeviceContext(
    val appVersion: String? = null,
    val appBuild: String? = null,
    val osVersion: String? = null,
    val locale: String? = null,
    val country: String? = null,
    val timezone: String? = null,
) {
    /**
     * Null fields are left out instead of written as JSON null, so the object holds only values
     * that passed validation.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        appVersion?.let { put("appVersion", it) }
        appBuild?.let { put("appBuild", it) }
        osVersion?.let { put("osVersion", it) }
        locale?.let { put("locale", it) }
        country?.let { put("country", it) }
        timezone?.let { put("timezone", it) }
    }

    /**
     * Joins all six fields in fixed order with nulls as empty, so equal contexts give equal
     * strings; with only country "US" set the result is "||||US|".
     */
    val fingerprint: String
        get() = listOf(appVersion, appBuild, osVersion, locale, country, timezone)
            .joinToString("|") { it.orEmpty() }

    companion object {
        private const val MAX_LENGTH = 64
        /**
         * Matches a 2–3 letter language followed by hyphen-separated subtags of 1–8 alphanumerics,
         * such as "zh-Hant-TW".
         */
        private val LOCALE = Regex("^[A-Za-z]{2,3}(-[A-Za-z0-9]{1,8})*$")
        private val COUNTRY = Regex("^[A-Za-z]{2}$")
        /**
         * Matches one leading segment plus up to three slash segments, such as
         * "America/Argentina/Buenos_Aires".
         */
        private val TIMEZONE = Regex("^[A-Za-z][A-Za-z0-9_+-]*(/[A-Za-z0-9_+-]+){0,3}$")

        fun collect(context: Context): PushHubDeviceContext {
            // If the package lookup throws, packageInfo is null, so appVersion and appBuild come
            // out null.
            val packageInfo = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }.getOrNull()
            val locale = Locale.getDefault()
            return of(
                appVersion = packageInfo?.versionName,
                appBuild = packageInfo?.let { PackageInfoCompat.getLongVersionCode(it).toString() },
                osVersion = Build.VERSION.RELEASE,
                locale = locale.toLanguageTag(),
                country = locale.country,
                timezone = TimeZone.getDefault().id,
            )
        }

        /**
         * Each value first passes through clean. Locale, country and timezone must then match
         * their patterns. For example, "en_US" becomes "en-US" and "und" is dropped. Country "us"
         * becomes "US", while "419" becomes null.
         */
        fun of(
            appVersion: String?,
            appBuild: String?,
            osVersion: String?,
            locale: String?,
            country: String?,
            timezone: String?,
        ): PushHubDeviceContext = PushHubDeviceContext(
            appVersion = appVersion.clean(),
            appBuild = appBuild.clean(),
            osVersion = osVersion.clean(),
            locale = locale.clean()?.replace('_', '-')?.takeIf { it != "und" && it.matches(LOCALE) },
            country = country.clean()?.takeIf { it.matches(COUNTRY) }?.uppercase(Locale.ROOT),
            timezone = timezone.clean()?.takeIf { it.matches(TIMEZONE) },
        )

        /**
         * Returns the trimmed string, or null for null, blank, over-64-character or
         * control-character input.
         */
        private fun String?.clean(): String? {
            val value = this?.trim() ?: return null
            return value.takeIf { it.isNotEmpty() && it.length <= MAX_LENGTH && it.none(Char::isISOControl) }
        }
    }
}
