/*
 * Runs the SDK end to end under Robolectric as an app and three game engines would, and prints
 * each call with its result instead of asserting it. Set-up starts the app host and tries to open
 * an API server on port 8765. If that constructor throws, the server stays null and the calls go
 * to whatever is already listening on that port. The app test uses the public PushHub calls in the
 * order an app needs: initialize, start, identify, consent, track, a received push, remote config,
 * diagnostics and reset. The engines test drives the Godot plugin, the Unity bridge and the Unreal
 * bridge against the same endpoint, and waits on the main looper for their asynchronous results.
 */
package com.torvazo.pushhub.example

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.torvazo.pushhub.PushHub
import com.torvazo.pushhub.PushHubConsent
import com.torvazo.pushhub.PushHubFirebaseMessagingService
import com.torvazo.pushhub.PushHubProviderAdapter
import com.torvazo.pushhub.godot.PushHubGodotPlugin
import com.torvazo.pushhub.stubs.AppHost
import com.torvazo.pushhub.stubs.PushHubApiServer
import com.torvazo.pushhub.stubs.ShadowGodot
import com.torvazo.pushhub.stubs.ShadowGodotPlugin
import com.torvazo.pushhub.stubs.ShadowUnrealBridge
import com.torvazo.pushhub.unity.PushHubUnityBridge
import com.torvazo.pushhub.unity.PushHubUnityConfigCallback
import com.torvazo.pushhub.unreal.PushHubUnrealBridge
import com.unity3d.player.UnityPlayer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The example app, run under Robolectric as its Android host (README: "The example"). It talks to
 * the stand-in API server on the port its bundled pushhub.json names: the one the README's server
 * command started, or else one it starts itself.
 */
@RunWith(RobolectricTestRunner::class)
class PushHubExample {
    /**
     * The Robolectric application. It is passed to AppHost.start and PushHub.initialize, and await
     * drives its main looper.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Null when the constructor failed. Every use goes through ?. or ?.let, so the run still works
     * against a server started outside it.
     */
    private var server: PushHubApiServer? = null

    @Before fun startUp() {
        AppHost.start(app)
        // runCatching turns any exception from the constructor into null instead of failing the
        // set-up.
        server = runCatching {
            // The port, app id and key must agree with the bundled pushhub.json, because
            // initialize takes its endpoint from there. The engines test also hard-codes
            // localhost:8765. The relative file path resolves against the working directory.
            PushHubApiServer(APP_ID, KEY, File("stubs/remote-config.json"), 8765)
        }.getOrNull()
    }

    @After fun shutDown() {
        // Closes only a server this run opened, so a server started outside the run keeps running.
        server?.close()
    }

    private companion object {
        // The app id and key of the bundled pushhub.json; the engines pass them themselves.
        const val APP_ID = "3f6c1f1e-8a52-4c1b-9d3e-2b7f0e1a9c44"
        const val KEY = "ph_pub_example"
    }

    /**
     * Printing rather than asserting keeps the run going past an unexpected result, so the whole
     * sequence is visible.
     */
    private fun show(call: String, result: Any?) = println("example: $call -> $result")

    /** Runs the main thread until [done], as an app's main loop would. */
    private fun await(done: () -> Boolean) {
        // Allows at most 500 rounds of about 10 ms each, roughly five seconds. On timeout it
        // returns without error, and the next step runs on whatever state exists then.
        repeat(500) {
            // Idling runs every task queued on the main looper before done is checked.
            shadowOf(app.mainLooper).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /**
     * runBlocking lets the test call PushHub's suspend functions such as start, identify and track
     * in sequence.
     */
    @Test fun app() = runBlocking {
        // Configures from the bundled files with no adapter given, so the state shown should be
        // CONFIGURED and the provider should be FCM, as AndroidHostTest checks.
        PushHub.initialize(app)
        show("initialize", PushHub.diagnostics().state)
        // No token given: FirebaseProviderAdapter gets it from Firebase, as in an app with Firebase.
        val installationId = PushHub.start()
        show("start", installationId)
        // Reads the token task's result directly, so it can be compared with the device token the
        // server stored on the next line.
        show("Firebase token", FirebaseMessaging.getInstance().token.result)
        // getValue throws if the server has no installation under that id. The line is skipped
        // when the run talks to an outside server, whose records this process cannot read.
        server?.let { show("device token the server stored", it.installations.getValue(installationId).fields.getString("deviceToken")) }
        show("identify", PushHub.identify("user-42", mapOf("plan" to "pro")))
        show("setConsent", PushHub.setConsent(PushHubConsent.GRANTED))
        show("track", PushHub.track("app_opened", mapOf("screen" to "home")))

        // The title and body keys become the notification text, and the receipt token makes the
        // SDK report the push as received.
        val push = mapOf("pushhub_title" to "Hello", "pushhub_body" to "A push", "pushhub_receipt_token" to "example-receipt")
        // Calls the service directly, as Firebase would for a delivered data message, so no
        // Firebase delivery is involved.
        Robolectric.setupService(PushHubFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("example@push").setData(push).build())
        // The received report completes asynchronously, so the main looper runs until diagnostics
        // show lastReceivedAt.
        await { PushHub.diagnostics().lastReceivedAt != null }
        show("push received, reported at", PushHub.diagnostics().lastReceivedAt)

        // Fetches the server's remote-config.json and activates it. getAll then prints the values
        // that are active.
        show("config.fetchAndActivate", PushHub.config.fetchAndActivate())
        show("config.getAll", PushHub.config.getAll())
        show("diagnostics", PushHub.diagnostics())
        // reset deactivates the installation on the server. The state printed afterwards shows
        // where the SDK stands locally.
        show("reset", PushHub.reset())
        show("diagnostics after reset", PushHub.diagnostics().state)
    }

    /**
     * These shadows stand in for the engines' native sides and record the signals and completions
     * the bridges send back. The awaits below count those records.
     */
    @Config(shadows = [ShadowGodotPlugin::class, ShadowGodot::class, ShadowUnrealBridge::class])
    @Test fun engines() {
        // The engine bridges need a live activity, for example to ask for the notification
        // permission.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The game's Android app gives the token, as Firebase would on a device.
        PushHub.initialize(app, object : PushHubProviderAdapter {
            override val name = "FCM"
            override suspend fun currentToken() = "example-game-token"
        })
        // The host and port from the bundled configuration, so all three engines reach the same
        // server the app test used.
        val endpoint = "http://localhost:8765/api/v1"

        val godot = Godot(activity)
        // onCreate with a host lets the engine load its plugins, which is how PushHubNative gets
        // into the registry read on the next line.
        godot.onCreate(object : GodotHost {
            override fun getActivity(): Activity = activity
            override fun getGodot(): Godot = godot
        })
        val plugin = GodotPluginRegistry.getPluginRegistry().getPlugin("PushHubNative") as PushHubGodotPlugin
        // Registers the plugin's signals with the shadowed engine. operation_completed and
        // config_completed can only be emitted after this.
        plugin.onRegisterPluginWithGodotNative()
        // An empty string means success. A non-empty one is the error message, which ifEmpty
        // leaves as it is.
        show("godot configure", plugin.configure(APP_ID, KEY, endpoint).ifEmpty { "ok" })
        // invoke returns at once, and its result arrives as a signal. The await holds until
        // start's signal arrives, so identify runs against a registered installation.
        plugin.invoke("start", "")
        await { ShadowGodotPlugin.signals.size == 1 }
        plugin.invoke("identify", """{"user_id": "godot-player"}""")
        plugin.invoke("track", """{"name": "level_up", "properties": {"level": 2}}""")
        // Request id 1 comes back in the config_completed signal. Four signals are expected in
        // all: start, identify, track and this fetch.
        plugin.configFetchAndActivate(true, 1)
        await { ShadowGodotPlugin.signals.size == 4 }
        ShadowGodotPlugin.signals.forEach { show("godot signal ${it.name}", it.args) }
        show("godot diagnostics", plugin.diagnostics())

        // The Unity bridge reads its activity from UnityPlayer.currentActivity, so this must be
        // set before any bridge call.
        UnityPlayer.currentActivity = activity
        PushHubUnityBridge.configure(APP_ID, KEY, endpoint)
        show("unity start", PushHubUnityBridge.start())
        PushHubUnityBridge.identify("unity-player", """{"team": "blue"}""")
        PushHubUnityBridge.track("match_won", """{"score": 7}""", "unity-match-1")
        // Written from the callback, which runs after the call returns, so the await polls it.
        var unityConfig: String? = null
        PushHubUnityBridge.configFetchAndActivate(true, object : PushHubUnityConfigCallback {
            override fun onComplete(success: Boolean, result: Boolean, error: String?) {
                unityConfig = "success=$success activated=$result error=$error"
            }
        })
        await { unityConfig != null }
        show("unity configFetchAndActivate", unityConfig)
        show("unity configActiveValues", PushHubUnityBridge.configActiveValues())

        // Unlike the Unity bridge, the Unreal bridge takes its activity as an argument to
        // configure.
        show("unreal configure", PushHubUnrealBridge.configure(activity, APP_ID, KEY, endpoint).ifEmpty { "ok" })
        // The last argument is the request id carried back in the completion. start's completion
        // is awaited before identify for the same reason as with Godot.
        PushHubUnrealBridge.invoke("start", "", 1)
        await { ShadowUnrealBridge.completions.size == 1 }
        PushHubUnrealBridge.invoke("identify", """{"userId": "unreal-player"}""", 2)
        PushHubUnrealBridge.invoke("track", """{"name": "boss_defeated"}""", 3)
        PushHubUnrealBridge.configFetch(true, true, 4)
        await { ShadowUnrealBridge.completions.size == 4 }
        ShadowUnrealBridge.completions.forEach { show("unreal completion", it) }
        // Returns diagnostics as a JSON string, which EngineBridgeTest parses for installationId.
        show("unreal diagnostics", PushHubUnrealBridge.diagnostics())
    }
}
