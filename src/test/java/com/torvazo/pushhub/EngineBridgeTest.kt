/*
 * Drives the three engine bridges as their engines would and checks the results against the server
 * and the shadows. Set-up builds an activity, configures the SDK with token-1 and clears the
 * shadows' shared lists, which are kept on the shadow classes across tests. Godot answers with
 * signals whose first argument is the method name or request id, Unreal with completions carrying
 * the request id, and Unity with return values or a callback. The tests also pin input handling:
 * method names in any case, unknown methods failing with IllegalArgumentException, negative fetch
 * intervals raised to 0, and property values stored as strings.
 */
package com.torvazo.pushhub

import android.Manifest
import android.app.Activity
import com.torvazo.pushhub.godot.PushHubGodotPlugin
import com.torvazo.pushhub.stubs.ShadowGodot
import com.torvazo.pushhub.stubs.ShadowGodotPlugin
import com.torvazo.pushhub.stubs.ShadowUnrealBridge
import com.torvazo.pushhub.unity.PushHubUnityBridge
import com.torvazo.pushhub.unity.PushHubUnityConfigCallback
import com.torvazo.pushhub.unreal.PushHubUnrealBridge
import com.unity3d.player.UnityPlayer
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The engines' parts: the game's Android app supplies the token provider, the engine calls the bridge. */
@Config(shadows = [ShadowGodotPlugin::class, ShadowGodot::class, ShadowUnrealBridge::class])
class EngineBridgeTest : HostTest() {
    /**
     * Built fresh in each set-up, so no test inherits an activity's permission requests.
     */
    private lateinit var activity: Activity

    @Before fun hostApp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        configure()
        // Both lists are shared on the shadow classes, so they must be emptied before each test.
        ShadowGodotPlugin.signals.clear()
        ShadowUnrealBridge.completions.clear()
    }

    /** The signal whose first argument (method or request id) is [first], once emitted. */
    private fun signal(first: Any): List<Any?> {
        // Returns the signal name followed by its arguments as one flat list, for example
        // [operation_completed, start, true, <id>, ""].
        awaitMain { ShadowGodotPlugin.signals.any { it.args[0] == first } }
        return ShadowGodotPlugin.signals.first { it.args[0] == first }.let { listOf(it.name) + it.args }
    }

    @Test fun `the Godot plugin, registered by the engine, runs its calls and emits their signals`() {
        val godot = Godot(activity)
        godot.onCreate(object : GodotHost {
            override fun getActivity(): Activity = this@EngineBridgeTest.activity
            override fun getGodot(): Godot = godot
        })
        val plugin = GodotPluginRegistry.getPluginRegistry().getPlugin("PushHubNative") as PushHubGodotPlugin
        plugin.onRegisterPluginWithGodotNative()
        // Registration declares each signal under the plugin's name, config_completed among them.
        assertTrue("PushHubNative:config_completed" in ShadowGodotPlugin.registered)
        assertEquals("", plugin.configure(APP_ID, KEY, server.endpoint))
        // A bad app id is returned as the exception's message instead of being thrown.
        assertEquals("Invalid UUID string: nope", plugin.configure("nope", KEY, ""))

        plugin.invoke("start", "")
        val started = signal("start")
        // The arguments are method, success, result and error; start's result is the installation
        // id.
        assertEquals(listOf("operation_completed", "start", true, installation().id, ""), started)
        plugin.invoke("Set_Consent", """{"consent": "granted"}""")
        plugin.invoke("track", """{"name": "level_up", "idempotency_key": "k-1", "properties": {"level": 3}}""")
        // An unknown method still completes, with success false and the exception's simple name as
        // the error.
        plugin.invoke("fly", "{}")
        // Waiting for both signals makes sure the server has seen the consent and the event before
        // the checks below.
        signal("Set_Consent")
        signal("track")
        assertEquals(listOf("operation_completed", "fly", false, "", "IllegalArgumentException"), signal("fly"))
        // The lower-case "granted" sent by the engine is stored by the server as Granted.
        assertEquals("Granted", installation().fields.getString("consentStatus"))
        // The number 3 in the properties reaches the server as the string "3".
        assertEquals("3", installation().events.single().getJSONObject("properties").getString("level"))
        val diagnostics = JSONObject(plugin.diagnostics())
        assertEquals("registered", diagnostics.getString("state"))
        assertEquals("granted", diagnostics.getString("consent"))

        // A negative interval is stored as 0, as the next line checks.
        plugin.configSetMinimumFetchInterval(-5)
        assertEquals(0L, PushHub.config.minimumFetchIntervalSeconds)
        plugin.configFetch(false, 7)
        // Request 7 comes back in config_completed with success and result both true.
        assertEquals(listOf("config_completed", 7, true, true, ""), signal(7))
        assertTrue(plugin.configActivate())
        assertEquals("""{"welcome":"hello"}""", plugin.configActiveValues())
        plugin.configFetchAndActivate(true, 8)
        // The result is false while success stays true, because version 1 was already activated on
        // the line above.
        assertEquals(listOf("config_completed", 8, true, false, ""), signal(8))

        // An engine with no activity yet cannot ask for the notification permission.
        PushHubGodotPlugin(Godot(context)).apply { onRegisterPluginWithGodotNative() }.invoke("request_permission", "")
        assertEquals(listOf("operation_completed", "request_permission", false, "", "IllegalArgumentException"), signal("request_permission"))
    }

    @Test fun `the Unity bridge runs every call against the current activity`() {
        // Every Unity call reads this activity, including the permission request checked below.
        UnityPlayer.currentActivity = activity
        PushHubUnityBridge.configure(APP_ID, KEY, server.endpoint)
        val id = PushHubUnityBridge.start()
        PushHubUnityBridge.requestPermission()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Keys and values are paired by position. seats has no value and is dropped, which leaves
        // {"plan":"pro"}.
        PushHubUnityBridge.identify("user-1", """{"keys": ["plan", "seats"], "values": ["pro"]}""")
        assertEquals("""{"plan":"pro"}""", installation().fields.getJSONObject("metadata").toString())
        PushHubUnityBridge.setConsent("granted")
        PushHubUnityBridge.track("opened", """{"screen": "home", "note": null}""", "k-1")
        // A JSON null property becomes an empty string.
        assertEquals("""{"screen":"home","note":""}""", installation().events.single().getJSONObject("properties").toString())
        PushHubUnityBridge.unlinkUser()
        // unlinkUser removes userId from the installation on the server.
        assertFalse(installation().fields.has("userId"))

        val results = mutableListOf<String>()
        val callback = object : PushHubUnityConfigCallback {
            override fun onComplete(success: Boolean, result: Boolean, error: String?) {
                results += "$success $result $error"
            }
        }
        PushHubUnityBridge.configSetMinimumFetchInterval(0)
        PushHubUnityBridge.configFetch(false, callback)
        awaitMain { results.size == 1 }
        assertTrue(PushHubUnityBridge.configActivate())
        assertEquals("""{"welcome":"hello"}""", PushHubUnityBridge.configActiveValues())
        PushHubUnityBridge.configFetchAndActivate(true, callback)
        awaitMain { results.size == 2 }
        // The fetch reports true true. fetchAndActivate then reports true false, because the
        // values were already active.
        assertEquals(listOf("true true null", "true false null"), results)
        PushHubUnityBridge.reset()
        // reset marks the installation inactive on the server instead of removing it.
        assertFalse(server.installations.getValue(id).active)
    }

    @Test fun `the Unreal bridge completes each call through its native callback`() {
        // The activity is passed in directly, and an empty string means the configure succeeded.
        assertEquals("", PushHubUnrealBridge.configure(activity, APP_ID, KEY, server.endpoint))
        PushHubUnrealBridge.invoke("start", "", 1)
        // start must finish before identify and report_opened, which need the registered
        // installation.
        awaitMain { ShadowUnrealBridge.completions.size == 1 }
        PushHubUnrealBridge.invoke("IDENTIFY", """{"userId": "user-2"}""", 2)
        // An action id turns the receipt into an action event carrying that id, as checked below.
        PushHubUnrealBridge.invoke("report_opened", """{"payload": {"pushhub_receipt_token": "r-1"}, "action_id": "open"}""", 3)
        PushHubUnrealBridge.invoke("nope", "{}", 4)
        PushHubUnrealBridge.configFetch(false, true, 5)
        awaitMain { ShadowUnrealBridge.completions.size == 5 }
        // Indexed by request id rather than list position, so the checks do not depend on the
        // order completions arrived in.
        val byId = ShadowUnrealBridge.completions.associateBy { it.requestId }
        assertEquals(ShadowUnrealBridge.Completion(1, true, true, installation().id, ""), byId[1])
        assertEquals(ShadowUnrealBridge.Completion(4, false, false, "", "IllegalArgumentException"), byId[4])
        assertEquals(ShadowUnrealBridge.Completion(5, true, true, "", ""), byId[5])
        assertEquals("user-2", installation().fields.getString("userId"))
        assertEquals("action open", installation().receipts.single().let { it.getString("event") + " " + it.getString("actionId") })

        // Returns false even though welcome is active: request 5 had already activated the fetched
        // values.
        assertFalse(PushHubUnrealBridge.configActivate())
        assertEquals("""{"welcome":"hello"}""", PushHubUnrealBridge.configActiveValues())
        PushHubUnrealBridge.configSetMinimumFetchInterval(-1)
        assertEquals(0L, PushHub.config.minimumFetchIntervalSeconds)
        // The diagnostics JSON names the same installation the server holds.
        assertEquals(installation().id, JSONObject(PushHubUnrealBridge.diagnostics()).getString("installationId"))
    }
}
