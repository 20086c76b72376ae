/*
 * Runs PushHub on an app built without its bundle asset and without Firebase settings. It checks
 * the paths that must work without a live configuration: background token sync, config-refresh
 * hints, and the Firebase provider failure.
 */
package com.torvazo.pushhub

import androidx.work.WorkInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Properties

/** The example app built without its bundled assets (pom.xml's no-bundle.apk). */
class NoBundleRunner(test: Class<*>) : RobolectricTestRunner(test) {
    override fun getBuildSystemApiProperties() = Properties().apply {
        putAll(super.getBuildSystemApiProperties()!!)
        // Only the file name in the resource APK path that Robolectric reads is swapped; a path
        // without "app.apk" is left unchanged, and the tests would then run on the normal APK.
        setProperty("android_resource_apk", getProperty("android_resource_apk").replace("app.apk", "no-bundle.apk"))
    }
}

/** An app that ships no bundle and no Firebase settings: background work rests on the persisted config. */
@RunWith(NoBundleRunner::class)
class NoBundleTest : HostTest() {
    @Test fun `a token refresh in a new process uses the persisted config`() {
        configure()
        start("token-1")
        // After resetForTesting PushHub is unconfigured, so the sync worker can only use the
        // configuration persisted by the earlier start.
        PushHub.resetForTesting()
        assertFalse(PushHub.isConfigured)
        PushHub.scheduleTokenRefresh(context, "token-2")
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("pushhub-installation-sync").state)
        assertEquals("token-2", installation().fields.getString("deviceToken"))
        // The refreshed token waits in pendingDeviceToken until the sync sends it, and is then
        // cleared.
        assertNull(PushHub.store.pendingDeviceToken)
        assertEquals("SUCCEEDED", PushHub.diagnostics().lastTokenRefreshStatus)
    }

    @Test fun `a config refresh before any configuration stores a hint that the next fetch answers`() {
        assertEquals("ASSET_MISSING", assertThrows(PushHubBundleException::class.java) { PushHub.initialize(context) }.code)
        val prefs = context.getSharedPreferences(SharedPreferencesRemoteConfigStorage.FILE, 0)
        // Because it arrives before any configure, the refresh stores its version 3 as
        // REFRESH_HINT instead of fetching.
        PushHub.handleDataMessage(context, mapOf(PushHubDataMessages.ACTION_KEY to "config_refresh", PushHubDataMessages.CONFIG_VERSION_KEY to "3"))
        assertEquals(3L, prefs.getLong(SharedPreferencesRemoteConfigStorage.REFRESH_HINT, 0L))

        configure()
        start()
        writeConfig(3, "welcome" to "v3")
        assertTrue(runBlocking { PushHub.config.fetchAndActivate() })
        assertEquals("v3", PushHub.config.getString("welcome"))
        // The fetch that reaches version 3 also removes the hint.
        assertFalse(prefs.contains(SharedPreferencesRemoteConfigStorage.REFRESH_HINT))
    }

    @Test fun `without Firebase settings the Firebase adapter fails start with PROVIDER_NOT_INITIALIZED`() {
        // No TokenProvider is given, so the Firebase adapter is used, and start fails with a
        // provider error rather than an HTTP one.
        PushHub.configure(context, config())
        assertEquals("PROVIDER_NOT_INITIALIZED", assertThrows(PushHubProviderException::class.java) { start() }.code)
        assertEquals(PushHubInstallationState.FAILED, PushHub.diagnostics().state)
        assertEquals("PROVIDER_NOT_INITIALIZED", PushHub.diagnostics().failureCode)
    }
}
