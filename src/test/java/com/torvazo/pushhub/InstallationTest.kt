/*
 * Exercises the PushHub installation lifecycle against an in-process server: registration and
 * re-sync, user linking, consent, event tracking, push receipts, the pending-operation queue,
 * diagnostics states and reset. Most tests configure PushHub and call start() first, because
 * identify and track throw IllegalArgumentException before an installation exists. Assertions
 * check both sides: the server's stored installation and request log, and what
 * PushHub.diagnostics() and PushHub.store report. Failures come from setting server.unavailable,
 * which the SDK treats as retryable, or from deactivating the installation so that calls are
 * refused with 401.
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

class InstallationTest : HostTest() {
    @Test fun `start registers once, then re-syncs only what changed`() {
        configure()
        val id = start("token-1")
        // fields is the server's live JSON for this installation, so later PATCHes show up in it
        // without reading it again, which the token-2 check relies on.
        val fields = installation().fields
        assertEquals(id, installation().id)
        assertEquals("token-1", fields.getString("deviceToken"))
        assertEquals(PushHub.VERSION, fields.getString("sdkVersion"))
        assertTrue(fields.getJSONObject("context").has("osVersion"))
        assertEquals(id, PushHub.diagnostics().installationId)

        // A repeated start with an unchanged token returns the same id and sends nothing: the log
        // holds just the challenge and the one registration.
        assertEquals(id, start("token-1"))
        assertEquals(listOf("POST challenges 201", "POST installations 201"), server.requests)

        // A new token goes out as a PATCH to the same installation, the first of the two PATCHes
        // counted below.
        start("token-2")
        assertEquals("token-2", fields.getString("deviceToken"))
        assertEquals("SUCCEEDED", PushHub.diagnostics().lastTokenRefreshStatus)
        // An SDK upgrade and a changed device context are sent on their own.
        PushHub.store.lastSdkVersion = "0.1.0-beta.6"
        PushHub.store.lastContextFingerprint = "older"
        fields.remove("context")
        start("token-2")
        assertTrue(fields.has("context"))
        // Two PATCHes in all: one for token-2 and one that carries both the version change and the
        // context change.
        assertEquals(2, requests("PATCH").size)
        assertEquals(1, server.installations.size)
    }

    @Test fun `identify links a user with attributes and unlinkUser drops it`() {
        configure()
        assertThrows(IllegalArgumentException::class.java) { runBlocking { PushHub.identify("user-7") } }
        start()
        // The null "trial" value must reach the server as a JSON null rather than be dropped, as
        // the metadata check shows.
        runBlocking { PushHub.identify("user-7", mapOf("plan" to "pro", "seats" to 3, "trial" to null)) }
        val fields = installation().fields
        assertEquals("user-7", fields.getString("userId"))
        assertEquals(3, fields.getJSONObject("metadata").getInt("seats"))
        assertTrue(fields.getJSONObject("metadata").isNull("trial"))
        runBlocking { PushHub.unlinkUser() }
        assertFalse(fields.has("userId"))
    }

    @Test fun `setConsent sends and stores consent, and DENIED stops config fetches`() {
        configure()
        start()
        runBlocking { PushHub.setConsent(PushHubConsent.DENIED) }
        assertEquals("Denied", installation().fields.getString("consentStatus"))
        assertEquals(PushHubConsent.DENIED, PushHub.diagnostics().consent)
        // With consent DENIED, fetch returns false without making any GET request.
        assertFalse(runBlocking { PushHub.config.fetch() })
        assertEquals(emptyList<String>(), requests("GET"))

        runBlocking { PushHub.setConsent(PushHubConsent.GRANTED) }
        assertTrue(runBlocking { PushHub.config.fetch() })
    }

    @Test fun `track stores an event once per idempotency key`() {
        configure()
        assertThrows(IllegalArgumentException::class.java) { runBlocking { PushHub.track("early") } }
        start()
        runBlocking {
            // Both calls with "key-1" reach the server (two POSTs below), but only one event is
            // stored: the client does not drop the repeat, the server's idempotency check does.
            PushHub.track("purchase", mapOf("sku" to "a1"), "key-1")
            PushHub.track("purchase", mapOf("sku" to "a1"), "key-1")
        }
        val event = installation().events.single()
        assertEquals("purchase", event.getString("name"))
        assertEquals("a1", event.getJSONObject("properties").getString("sku"))
        assertEquals(2, requests("POST installations/${installation().id}/events").size)
    }

    @Test fun `receipts are sent for received, opened and action, and need a receipt token`() {
        configure()
        start()
        val push = mapOf("pushhub_receipt_token" to "r-1")
        runBlocking {
            PushHub.reportReceived(push)
            PushHub.reportOpened(push)
            PushHub.reportOpened(push, actionId = "reply")
            // A payload without pushhub_receipt_token sends no receipt and does not throw, so only
            // three receipts are stored.
            PushHub.reportOpened(mapOf("pushhub_title" to "no token"))
        }
        // optString gives "" for an absent actionId, hence the trailing space in the expected
        // strings.
        val receipts = installation().receipts.map { "${it.getString("receiptToken")} ${it.getString("event")} ${it.optString("actionId")}" }
        assertEquals(listOf("r-1 received ", "r-1 opened ", "r-1 action reply"), receipts)
        assertTrue(PushHub.diagnostics().lastReceivedAt != null && PushHub.diagnostics().lastOpenedAt != null)
    }

    @Test fun `retryable failures queue in order, replay stops at the first one, the retry worker replays`() {
        // An app set up from its bundle with no provider of its own: the worker's re-sync asks Firebase.
        serveBundle()
        PushHub.initialize(context)
        start()
        // From here every call fails, yet track and reportOpened return normally and their
        // operations are queued.
        server.unavailable = true
        runBlocking {
            PushHub.track("level_up", idempotencyKey = "k-1")
            PushHub.reportOpened(mapOf("pushhub_receipt_token" to "r-1"))
        }
        assertEquals(2, PushHub.diagnostics().queuedOperations)
        server.requests.clear()
        // Replay sends the oldest operation, fails, and stops: one request is made and both
        // operations stay queued in order.
        runBlocking { PushHub.flushPending() }
        assertEquals(1, server.requests.size)
        assertEquals(2, PushHub.diagnostics().queuedOperations)

        server.unavailable = false
        // The unique work "pushhub-pending-operations" replays the queue once the server is back,
        // sending events before receipts and keeping the original idempotency key.
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("pushhub-pending-operations").state)
        assertEquals("level_up", installation().events.single().getString("name"))
        assertEquals("k-1", installation().events.single().getString("idempotencyKey"))
        assertEquals("opened", installation().receipts.single().getString("event"))
        assertTrue(server.requests.indexOfFirst { "events" in it } < server.requests.indexOfFirst { "receipts" in it })
        assertEquals(0, PushHub.diagnostics().queuedOperations)
    }

    @Test fun `a rejected call is not queued, and replay drops a rejected operation`() {
        configure()
        start()
        server.unavailable = true
        runBlocking { PushHub.track("queued") }
        server.unavailable = false
        // A deactivated installation makes the server answer 401, a rejection rather than an
        // outage.
        installation().active = false
        val error = assertThrows(PushHubException::class.java) { runBlocking { PushHub.track("rejected") } }
        assertEquals(401, error.statusCode)
        // The rejected call was thrown to the caller, not queued; only the earlier track is
        // waiting.
        assertEquals(1, PushHub.diagnostics().queuedOperations)
        // Replaying that track now also gets 401, so it is dropped instead of kept, and no event
        // is stored.
        runBlocking { PushHub.flushPending() }
        assertEquals(0, PushHub.diagnostics().queuedOperations)
        assertTrue(installation().events.isEmpty())
    }

    @Test fun `diagnostics tells each installation state`() {
        assertEquals(PushHubInstallationState.NOT_CONFIGURED, PushHub.diagnostics().state)
        // A wrong publishable key makes registration fail with 401, which gives FAILED and
        // failureCode "HTTP_401".
        PushHub.configure(context, config(key = "ph_pub_wrong"), TokenProvider("t"))
        assertEquals(PushHubInstallationState.CONFIGURED, PushHub.diagnostics().state)
        assertEquals(401, assertThrows(PushHubException::class.java) { start() }.statusCode)
        assertEquals(PushHubInstallationState.FAILED, PushHub.diagnostics().state)
        assertEquals("HTTP_401", PushHub.diagnostics().failureCode)

        PushHub.resetForTesting()
        configure()
        server.unavailable = true
        assertThrows(PushHubException::class.java) { start() }
        // An outage still makes start throw, but the state becomes RETRY_SCHEDULED with
        // NETWORK_RETRY_SCHEDULED instead of FAILED.
        assertEquals(PushHubInstallationState.RETRY_SCHEDULED, PushHub.diagnostics().state)
        assertEquals("NETWORK_RETRY_SCHEDULED", PushHub.diagnostics().failureCode)
        server.unavailable = false
        start()
        // A later successful start moves the state to REGISTERED and clears failureCode.
        assertEquals(PushHubInstallationState.REGISTERED, PushHub.diagnostics().state)
        assertNull(PushHub.diagnostics().failureCode)
    }

    @Test fun `reset deactivates the installation and clears local state, even when deactivation fails`() {
        configure()
        val first = start()
        runBlocking { PushHub.reset() }
        assertFalse(server.installations.getValue(first).active)
        assertNull(PushHub.diagnostics().installationId)

        val second = start()
        server.unavailable = true
        // When the DELETE fails, reset throws but still clears local state: the id is gone and the
        // state falls back to CONFIGURED, while the server copy stays active.
        assertThrows(PushHubException::class.java) { runBlocking { PushHub.reset() } }
        assertTrue(server.installations.getValue(second).active)
        assertNull(PushHub.diagnostics().installationId)
        assertEquals(PushHubInstallationState.CONFIGURED, PushHub.diagnostics().state)
    }
}
