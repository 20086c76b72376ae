package com.torvazo.pushhub.unreal

import android.app.Activity
import android.util.Log
import com.torvazo.pushhub.PushHub
import com.torvazo.pushhub.PushHubEngineBridge
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Static Android bridge used by the Unreal Push Hub plugin over JNI.
 *
 * Results of asynchronous calls are delivered back to native code through [nativeOnComplete].
 */
public object PushHubUnrealBridge {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls, and
     * Dispatchers.Main runs every invoke body on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Volatile because configure and the coroutines in invoke may read and write this from
     * different threads; the weak reference lets the Activity be collected.
     */
    @Volatile
    private var activity: WeakReference<Activity>? = null

    @JvmStatic
    public fun configure(activity: Activity, appId: String, publishableKey: String, endpoint: String): String {
        // Stored before configuring, so later invoke calls still receive the Activity even if
        // configuration throws.
        this.activity = WeakReference(activity)
        // An empty string signals success; otherwise the caller gets the error message.
        return try {
            PushHubEngineBridge.configure(activity, appId, publishableKey, endpoint)
            ""
        } catch (error: Exception) {
            PushHubEngineBridge.errorMessage(error)
        }
    }

    @JvmStatic
    public fun invoke(method: String, json: String, requestId: Long) {
        scope.launch {
            try {
                // The Activity is null if configure was never called or it has been collected.
                val result = PushHubEngineBridge.invoke(method, json, activity?.get())
                // A null result is sent as an empty string.
                complete(requestId, true, true, result.orEmpty(), "")
            } catch (error: CancellationException) {
                // Rethrown so scope cancellation ends the coroutine instead of being reported to
                // native code as a failed request.
                throw error
            } catch (error: Throwable) {
                // Failures send the error's class from errorClass, not its message.
                complete(requestId, false, false, "", PushHubEngineBridge.errorClass(error))
            }
        }
    }

    @JvmStatic
    public fun configFetch(force: Boolean, activate: Boolean, requestId: Long) {
        // A null applied flag is reported as false.
        PushHubEngineBridge.fetchConfig(force, activate) { success, applied, error ->
            complete(requestId, success, applied == true, "", error)
        }
    }

    @JvmStatic
    public fun configActivate(): Boolean {
        return PushHub.config.activate()
    }

    @JvmStatic
    public fun configActiveValues(): String {
        return PushHubEngineBridge.activeConfigJson()
    }

    @JvmStatic
    public fun configSetMinimumFetchInterval(seconds: Long) {
        // Negative values are clamped, so -5 becomes 0.
        PushHub.config.minimumFetchIntervalSeconds = seconds.coerceAtLeast(0L)
    }

    @JvmStatic
    public fun diagnostics(): String {
        return PushHubEngineBridge.diagnosticsJson()
    }

    /**
     * Every asynchronous result reaches native code through this method.
     */
    private fun complete(requestId: Long, success: Boolean, boolResult: Boolean, stringResult: String, errorClass: String) {
        try {
            nativeOnComplete(requestId, success, boolResult, stringResult, errorClass)
        } catch (_: UnsatisfiedLinkError) {
            Log.w(TAG, "The Unreal plug-in's native completion is not linked; dropping result for request $requestId.")
        }
    }

    @JvmStatic
    private external fun nativeOnComplete(requestId: Long, success: Boolean, boolResult: Boolean, stringResult: String, errorClass: String)

    private const val TAG = "PushHub"
}
