/*
 * Checks PushHub.config, the remote-config client, against the server's config document. It covers
 * fetch and activate, value sources and typed getters, ETag 304s, throttling by client and server
 * intervals, and ECDSA signatures checked against trusted keys. It also covers validation of the
 * stored copy on attach, config-refresh pushes, and callback delivery. restart() models a new
 * process, so what the SDK persisted in its SharedPreferences file is all the new instance has;
 * prefs() opens that same file to read it or corrupt it directly.
 */
package com.torvazo.pushhub

import android.os.Looper
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteConfigTest : HostTest() {
    /**
     * This is a getter rather than a stored val, so after resetForTesting the test reaches the new
     * instance.
     */
    private val config get() = PushHub.config

    private fun registered() {
        configure()
        start()
    }

    private fun fetchAndActivate(force: Boolean = false) = runBlocking { config.fetchAndActivate(force) }

    private fun trustServer() = config.setTrustedSigningKeys(mapOf(server.signingKeyId to server.signingPublicKey))

    /** A new process: the SDK is configured again and attaches to what the last one stored. */
    private fun restart() {
        PushHub.resetForTesting()
        configure()
    }

    @Test fun `fetchAndActivate brings a changed server value to the getters and tells listeners`() {
        registered()
        // Before any fetch, "welcome" comes from these defaults.
        config.setDefaults(mapOf("welcome" to "default", "limit" to 10))
        assertEquals(PushHubRemoteConfigSource.DEFAULT, config.getValue("welcome").source)
        val changes = mutableListOf<Set<String>>()
        config.addOnUpdatedListener { changes += it }

        assertTrue(fetchAndActivate())
        assertEquals("hello", config.getString("welcome"))
        writeConfig(2, "welcome" to "hello again", "ratio" to 0.25, "beta" to "yes", "layout" to JSONObject().put("rows", 2))
        assertTrue(fetchAndActivate())
        awaitMain { changes.size == 2 }
        // The set holds only the keys whose active value changed; "limit" exists only as a
        // default, so it is absent.
        assertEquals(setOf("welcome", "ratio", "beta", "layout"), changes[1])
        assertEquals("hello again", config.getString("welcome"))
        assertEquals(0.25, config.getDouble("ratio"), 0.0)
        assertTrue(config.getBoolean("beta"))
        // The Int default 10 is read back through getLong.
        assertEquals(10L, config.getLong("limit"))
        assertEquals("""{"rows":2}""", config.getJson("layout"))
        // A key with neither a default nor a server value reports STATIC.
        assertEquals(PushHubRemoteConfigSource.STATIC, config.getValue("absent").source)
        // Default keys come first in the order they were set, followed by server-only keys in
        // document order.
        assertEquals(listOf("welcome", "limit", "ratio", "beta", "layout"), config.getAll().keys.toList())
        assertEquals(2, config.activeVersion)
    }

    @Test fun `a 304 keeps the copy`() {
        registered()
        assertTrue(fetchAndActivate())
        // The document has not changed, so the server answers 304; fetch still reports success,
        // and activate then has nothing new.
        assertTrue(runBlocking { config.fetch() })
        assertEquals("GET installations/${installation().id}/config 304", server.requests.last())
        assertFalse(config.activate())
        assertEquals("hello", config.getString("welcome"))
    }

    @Test fun `fetches are throttled by the client and by the server interval`() {
        registered()
        config.minimumFetchIntervalSeconds = 3600
        assertTrue(runBlocking { config.fetch() })
        assertTrue(runBlocking { config.fetch() })
        // The second fetch falls within the 3600-second client interval, so it makes no request
        // yet still returns true.
        assertEquals(1, requests("GET").size)
        assertTrue(runBlocking { config.fetch(force = true) })
        assertEquals(2, requests("GET").size)

        config.minimumFetchIntervalSeconds = 0
        writeConfig(2, "welcome" to "later", interval = 3600)
        assertTrue(fetchAndActivate())
        assertTrue(runBlocking { config.fetch() })
        // GETs were made by the first fetch (1), the forced one (2) and this fetchAndActivate (3).
        // The next fetch is held back by the document's own 3600-second interval, even though the
        // client interval is 0.
        assertEquals(3, requests("GET").size)
        assertEquals("later", config.getString("welcome"))
    }

    @Test fun `a config signed by a trusted key is activated, and keys and state survive a restart`() {
        registered()
        trustServer()
        assertTrue(fetchAndActivate())
        // Trusted keys and the active config are read back from storage after the restart.
        restart()
        assertEquals("hello", config.getString("welcome"))
        writeConfig(2, "welcome" to "signed again")
        assertTrue(fetchAndActivate(force = true))
        assertEquals("signed again", config.getString("welcome"))
    }

    @Test fun `a config signed by an unknown key never becomes active`() {
        registered()
        // This is a fresh P-256 key that did not sign the server's config.
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        config.setTrustedSigningKeys(mapOf("other" to Base64.getEncoder().encodeToString(other.public.encoded)))
        // The server's signature does not verify under the only trusted key, so nothing activates
        // and getString gives "".
        assertFalse(fetchAndActivate())
        assertEquals("", config.getString("welcome"))
        // A value that does not decode to a public key is refused, and the stored keys stay as
        // they were.
        assertThrows(IllegalArgumentException::class.java) { config.setTrustedSigningKeys(mapOf("bad" to "bm90IGEga2V5")) }
        assertEquals(
            mapOf("other" to Base64.getEncoder().encodeToString(other.public.encoded)),
            TrustedKeys.decode(prefs().getString(SharedPreferencesRemoteConfigStorage.TRUSTED_KEYS, null)),
        )
    }

    @Test fun `a stored copy with a changed body is dropped at the next attach`() {
        registered()
        trustServer()
        assertTrue(fetchAndActivate())
        // Rewrites the stored active body while keeping its stored signature, and commits
        // synchronously so the restart reads the change.
        val state = JSONObject(prefs().getString("state", null)!!)
        val active = state.getJSONObject("active")
        val body = JSONObject(String(Base64.getDecoder().decode(active.getString("bytes"))))
        body.getJSONObject("parameters").put("welcome", "tampered")
        active.put("bytes", Base64.getEncoder().encodeToString(body.toString().toByteArray()))
        prefs().edit().putString("state", state.toString()).commit()
        restart()
        // On attach the changed body no longer verifies, so the copy is dropped rather than
        // served.
        assertEquals("", config.getString("welcome"))
        assertTrue(fetchAndActivate())
        assertEquals("hello", config.getString("welcome"))
    }

    @Test fun `unreadable stored keys trust no config`() {
        registered()
        trustServer()
        assertTrue(fetchAndActivate())
        prefs().edit().putString(SharedPreferencesRemoteConfigStorage.TRUSTED_KEYS, "not json").commit()
        restart()
        // With unreadable keys, no key is trusted after the restart: the stored copy is dropped,
        // and even a forced fetch cannot activate.
        assertEquals("", config.getString("welcome"))
        assertFalse(fetchAndActivate(force = true))
        trustServer()
        assertTrue(fetchAndActivate(force = true))
    }

    @Test fun `a config-refresh push fetches a newer version only`() {
        registered()
        assertTrue(fetchAndActivate())
        writeConfig(2, "welcome" to "pushed")
        val refresh = mapOf(PushHubDataMessages.ACTION_KEY to "config_refresh", PushHubDataMessages.CONFIG_VERSION_KEY to "2")
        PushHub.handleDataMessage(context, refresh)
        // The push is handled off the test thread, so the test waits for the new version.
        awaitMain { config.activeVersion == 2 }
        assertEquals("pushed", config.getString("welcome"))
        // Version 1 is older than the active 2, so no fetch follows; the sleep gives any stray
        // fetch time to show up in the count of two GETs.
        PushHub.handleDataMessage(context, refresh + (PushHubDataMessages.CONFIG_VERSION_KEY to "1"))
        Thread.sleep(200)
        assertEquals(2, requests("GET").size)
        // Config-refresh messages send no receipts.
        assertTrue(installation().receipts.isEmpty())
    }

    @Test fun `the callback forms deliver on the main looper`() {
        registered()
        val results = mutableListOf<String>()
        // Records the result, whether error was null, and whether the callback ran on the main
        // looper.
        val callback = PushHubRemoteConfigCallback { result, error ->
            results += "$result ${error == null} ${Looper.myLooper() == Looper.getMainLooper()}"
        }
        config.fetch(false, callback)
        awaitMain { results.size == 1 }
        config.fetchAndActivate(callback)
        awaitMain { results.size == 2 }
        assertEquals(listOf("true true true", "true true true"), results)
        assertEquals("hello", config.getString("welcome"))

        // Once unconfigured again, the call fails: it gives false with an error, still on the main
        // looper, and no fetch time is recorded.
        PushHub.resetForTesting()
        config.fetchAndActivate(callback)
        awaitMain { results.size == 3 }
        assertEquals("false false true", results[2])
        assertNull(config.lastFetchTimeMillis)
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; this is the SDK's own storage file.
     */
    private fun prefs() = context.getSharedPreferences(SharedPreferencesRemoteConfigStorage.FILE, 0)
}
