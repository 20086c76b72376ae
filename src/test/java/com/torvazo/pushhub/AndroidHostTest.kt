/*
 * Checks the SDK's Android-facing paths against HostTest's server: the persisted configuration,
 * loading and rejecting the bundled config, notifications from data messages, the Firebase
 * messaging service, and getting a token from Firebase. Each test configures the SDK and usually
 * starts it, then drives one path. It checks what the server recorded or what Robolectric's
 * shadows captured. Asynchronous reports are waited for with awaitMain, and scheduled work is run
 * with runWork.
 */
package com.torvazo.pushhub

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AndroidHostTest : HostTest() {
    /**
     * Reads a bundled asset as text, so the bundle tests can alter it before parsing.
     */
    private fun asset(name: String) = context.assets.open(name).bufferedReader().use { it.readText() }

    @Test fun `configure persists the live config, keeps the same connection and refuses another`() {
        configure()
        // Accepted even though the endpoint gains a trailing slash, so it counts as the same
        // connection. The different key on the next line is refused with IllegalStateException.
        PushHub.configure(context, config().copy(endpoint = server.endpoint + "/"))
        assertThrows(IllegalStateException::class.java) { PushHub.configure(context, config(key = "ph_pub_other")) }
        // What was persisted still equals config(), so neither later call replaced the first
        // configuration.
        assertEquals(config(), PushHubPersistedConfiguration.read(context))
        start()
        // token-1 comes from configure's TokenProvider, because start here is given no token.
        assertEquals("token-1", installation().fields.getString("deviceToken"))
    }

    @Test fun `initialize configures from the bundled pushhub json and manifest json`() {
        PushHub.initialize(context)
        val diagnostics = PushHub.diagnostics()
        assertEquals(PushHubInstallationState.CONFIGURED, diagnostics.state)
        // These values come from the bundled pushhub.json and manifest.json assets.
        assertEquals(1, diagnostics.bundleVersion)
        assertEquals("development", diagnostics.environment)
        assertEquals("FCM", diagnostics.provider)
        assertEquals("http://localhost:8765/api/v1", PushHubPersistedConfiguration.read(context)!!.endpoint)
    }

    @Test fun `a bad bundle fails with its code`() {
        val config = asset(PushHubBundleConfig.CONFIG_ASSET)
        val manifest = asset(PushHubBundleConfig.MANIFEST_ASSET)
        // Parses with one input altered and returns the code of the PushHubBundleException.
        // assertThrows fails the test if parse throws nothing.
        fun code(json: String = config, manifestJson: String = manifest, packageName: String = context.packageName, sdk: String = PushHub.VERSION) =
            assertThrows(PushHubBundleException::class.java) { PushHubBundleConfig.parse(json, manifestJson, packageName, sdk) }.code
        // The secret key is nested inside an array and written in mixed case, yet it is still
        // caught.
        assertEquals("SECRET_FIELD_FORBIDDEN", code(json = config.replace("{", """{"extra": [{"Private_Key": "x"}],""")))
        assertEquals("SCHEMA_UNSUPPORTED", code(json = config.replace("\"schemaVersion\": 1", "\"schemaVersion\": 2")))
        assertEquals("PACKAGE_MISMATCH", code(packageName = "com.example.other"))
        assertEquals("SDK_INCOMPATIBLE", code(sdk = "0.1.0-alpha.9"))
        assertEquals("MANIFEST_MISMATCH", code(manifestJson = manifest.replace("development", "production")))
        // A single trailing space leaves the JSON equal but fails the digest, so the digest is
        // taken over the raw text.
        assertEquals("DIGEST_MISMATCH", code(json = "$config "))
    }

    @Test fun `handleDataMessage posts the notification only with permission and reports it received`() {
        configure()
        start()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val push = mapOf("pushhub_title" to "Sale", "pushhub_body" to "Half off", "pushhub_receipt_token" to "r-1", "campaign" to "c")
        // With the permission denied, handleDataMessage posts nothing, as the empty list below
        // shows.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(PushHub.hasNotificationPermission(context))
        PushHub.handleDataMessage(context, push)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        PushHub.handleDataMessage(context, push)
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Sale", shadowOf(notification).contentTitle)
        assertEquals("pushhub", notification.channelId)
        assertTrue(manager.getNotificationChannel("pushhub") != null)
        val extras = shadowOf(notification.contentIntent).savedIntent.extras!!
        // Only the pushhub_ keys reach the tap intent. The extra campaign key is dropped.
        assertEquals(setOf("pushhub_title", "pushhub_body", "pushhub_receipt_token"), extras.keySet())
        // Two receipts, because the same push was handled twice, and it is reported received even
        // the time no notification was posted.
        awaitMain { installation().receipts.size == 2 }
        assertEquals("received", installation().receipts.last().getString("event"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PushHub.requestNotificationPermission(activity)
        // The permission request goes to the activity, asking for POST_NOTIFICATIONS alone.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test fun `the messaging service syncs a new token, reports messages and refreshes the config`() {
        configure()
        start()
        val service = Robolectric.setupService(PushHubFirebaseMessagingService::class.java)
        service.onNewToken("token-2")
        // onNewToken schedules the unique sync work instead of sending at once. runWork runs that
        // work, so the server then holds token-2.
        runWork("pushhub-installation-sync")
        assertEquals("token-2", installation().fields.getString("deviceToken"))

        service.onMessageReceived(RemoteMessage.Builder("app@fcm.example").setData(mapOf("pushhub_receipt_token" to "r-9")).build())
        // The message's receipt token gives exactly one receipt.
        awaitMain { installation().receipts.size == 1 }
        writeConfig(2, "welcome" to "refreshed")
        service.onMessageReceived(
            RemoteMessage.Builder("app@fcm.example").setData(mapOf(PushHubDataMessages.ACTION_KEY to "config_refresh")).build(),
        )
        awaitMain { PushHub.config.getString("welcome") == "refreshed" }
        // Still one receipt, because the config_refresh message carried no receipt token.
        assertEquals(1, installation().receipts.size)
    }

    @Test fun `without a token start registers with the token the Firebase adapter got`() {
        // Configures without a provider adapter, so the token comes from Firebase and the provider
        // is reported as FCM.
        PushHub.configure(context, config())
        start()
        assertEquals(FirebaseMessaging.getInstance().token.result, installation().fields.getString("deviceToken"))
        assertEquals("FCM", installation().fields.getString("provider"))
    }
}
