/*
 * Base class every SDK test extends. Before each test it resets the SDK and Firebase, writes a
 * fresh remote config file and starts an API server; after each test it closes that server.
 * Subclasses configure the SDK with config(), whose endpoint is that server, start it, then read
 * what the server recorded through installation() and requests(). Much of the SDK completes on the
 * main looper or in WorkManager, so awaitMain and runWork drive those until a condition holds.
 */
package com.torvazo.pushhub

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.torvazo.pushhub.stubs.AppHost
import com.torvazo.pushhub.stubs.PushHubApiServer
import java.io.File
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's part for every test: host start-up, a stand-in API server on a free port, a fresh SDK and no Firebase app yet. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    /**
     * Gives each test its own config file, removed after the test.
     */
    @get:Rule val folder = TemporaryFolder()
    protected lateinit var context: Application
    protected lateinit var server: PushHubApiServer
    private lateinit var remoteConfig: File

    @Before fun startHost() {
        context = ApplicationProvider.getApplicationContext()
        AppHost.start(context)
        // Clears state that would otherwise carry over between tests in the same process:
        // PushHub's configuration and any FirebaseApp.
        PushHub.resetForTesting()
        FirebaseApp.clearInstancesForTest()
        remoteConfig = folder.newFile("config.json")
        // Version 1 with welcome=hello is what the config assertions in the subclasses expect.
        writeConfig(1, "welcome" to "hello")
        server = PushHubApiServer(APP_ID, KEY, remoteConfig)
    }

    @After fun stopServer() = server.close()

    /**
     * The server reads this file, so rewriting it mid-test changes what the next fetch returns. A
     * null interval leaves the key out, because org.json's put with null removes it.
     */
    protected fun writeConfig(version: Int, vararg values: Pair<String, Any>, interval: Long? = null) =
        remoteConfig.writeText(
            JSONObject().put("version", version).put("parameters", JSONObject(values.toMap()))
                .put("minimumFetchIntervalSeconds", interval).toString(),
        )

    /** Puts the server at the bundled pushhub.json's endpoint, with its app id and key. */
    protected fun serveBundle() {
        val bundle = PushHubBundleConfig.load(context)
        // The old server is closed before a new one opens on the port the bundle's endpoint names.
        server.close()
        server = PushHubApiServer(bundle.appId.toString(), bundle.publishableKey, remoteConfig, URI(bundle.endpoint).port)
    }

    protected fun config(key: String = KEY) = PushHubConfig(UUID.fromString(APP_ID), key, server.endpoint)

    /**
     * A null token gives a provider with no token, so a start without a token would fail with
     * PROVIDER_TOKEN_UNAVAILABLE.
     */
    protected fun configure(token: String? = "token-1") = PushHub.configure(context, config(), TokenProvider(token))

    protected fun start(token: String? = null): String = runBlocking { PushHub.start(token) }

    /**
     * single throws unless the server holds exactly one installation.
     */
    protected fun installation() = server.installations.values.single()

    protected fun requests(prefix: String) = server.requests.filter { it.startsWith(prefix) }

    /** Meets the constraints of the unique work [name] and waits until its run has ended. */
    protected fun runWork(name: String): WorkInfo {
        val workManager = WorkManager.getInstance(context)
        // single requires exactly one work entry under that unique name.
        val id = workManager.getWorkInfosForUniqueWork(name).get().single().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        lateinit var info: WorkInfo
        // The wait ends when the run is finished, or when it is back in ENQUEUED after at least
        // one attempt, which is how a run marked for retry looks.
        awaitMain { info = workManager.getWorkInfoById(id).get()!!; info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0 }
        return info
    }

    /** Runs the main looper until [done] holds, for work that ends on the main thread. */
    protected fun awaitMain(done: () -> Boolean) {
        // Allows a ten-second deadline, after which check throws IllegalStateException with "Timed
        // out.".
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < until) { "Timed out." }
            Thread.sleep(10)
        }
    }

    /**
     * Reports FCM as its name and returns the fixed token it was built with, or null.
     */
    class TokenProvider(private val token: String?) : PushHubProviderAdapter {
        override val name = "FCM"
        override suspend fun currentToken() = token
    }

    companion object {
        const val APP_ID = "0b7e2f35-51c4-4f4e-9d55-8a3f2b6c1d90"
        const val KEY = "ph_pub_test"
    }
}
