/*
 * Routes Godot script calls to the PushHub engine bridge on Android. Quick calls return their
 * result directly, while `invoke` and config fetches finish later and report through the two
 * signals declared in `getPluginSignals`. Script code matches an operation result by method name
 * and a config result by the request id it passed in.
 */
package com.torvazo.pushhub.godot

import com.torvazo.pushhub.PushHub
import com.torvazo.pushhub.PushHubEngineBridge
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Godot Android entry point.
 */
public class PushHubGodotPlugin(godot: Godot) : GodotPlugin(godot) {
  /**
   * The SupervisorJob keeps one failed launch from cancelling the others, and the Main dispatcher
   * means signals are emitted from the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  public override fun getPluginName(): String = PLUGIN_NAME

  /**
   * Argument types must match `emitSignal` order: method, success, value, error class; then
   * request id, success, result, error.
   */
  public override fun getPluginSignals(): Set<SignalInfo> = setOf(
    SignalInfo(
      OPERATION_COMPLETED,
      String::class.java, java.lang.Boolean::class.java, String::class.java, String::class.java
    ),
    SignalInfo(
      CONFIG_COMPLETED,
      java.lang.Integer::class.java, java.lang.Boolean::class.java,
      java.lang.Boolean::class.java, String::class.java
    ),
  )

  @UsedByGodot
  public fun configure(appId: String, publishableKey: String, endpoint: String): String {
    // An empty return string means success; any other string is the error text shown to the
    // script.
    val activity = activity ?: return "No Android activity is available."
    return try {
      PushHubEngineBridge.configure(activity, appId, publishableKey, endpoint)
      ""
    } catch (error: Exception) {
      PushHubEngineBridge.errorMessage(error)
    }
  }

  @UsedByGodot
  public fun invoke(method: String, json: String) {
    scope.launch {
      try {
        val value = PushHubEngineBridge.invoke(method, json, activity)
        emitSignal(OPERATION_COMPLETED, method, true, value, "")
      } catch (error: CancellationException) {
        throw error
      } catch (error: Throwable) {
        emitSignal(OPERATION_COMPLETED, method, false, "", PushHubEngineBridge.errorClass(error))
      }
    }
  }

  @UsedByGodot
  public fun diagnostics(): String = PushHubEngineBridge.diagnosticsJson()

  @UsedByGodot
  public fun configFetchAndActivate(force: Boolean, requestId: Int) = fetch(force, true, requestId)

  @UsedByGodot
  public fun configFetch(force: Boolean, requestId: Int) = fetch(force, false, requestId)

  @UsedByGodot public fun configActivate(): Boolean = PushHub.config.activate()

  @UsedByGodot public fun configActiveValues(): String = PushHubEngineBridge.activeConfigJson()

  @UsedByGodot
  public fun configSetMinimumFetchInterval(seconds: Int) {
    // Negative input is clamped, so -5 becomes 0.
    PushHub.config.minimumFetchIntervalSeconds = seconds.coerceAtLeast(0).toLong()
  }

  private fun fetch(force: Boolean, activate: Boolean, requestId: Int) {
    // The request id is echoed back so the script can tell overlapping fetches apart.
    PushHubEngineBridge.fetchConfig(force, activate) { success, result, error ->
      emitSignal(CONFIG_COMPLETED, requestId, success, result, error)
    }
  }

  private companion object {
    public const val PLUGIN_NAME: String = "PushHubNative"
    public const val OPERATION_COMPLETED: String = "operation_completed"
    public const val CONFIG_COMPLETED: String = "config_completed"
  }
}
