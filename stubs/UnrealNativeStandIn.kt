/*
 * STAND-IN for the Unreal plug-in's native side: a Robolectric shadow of PushHubUnrealBridge's
 * native nativeOnComplete that keeps each completion in [ShadowUnrealBridge.completions].
 * Turned on with @Config(shadows = [ShadowUnrealBridge::class]).
 */
package com.torvazo.pushhub.stubs

import com.torvazo.pushhub.unreal.PushHubUnrealBridge
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PushHubUnrealBridge::class)
class ShadowUnrealBridge {
    data class Completion(
        val requestId: Long,
        val success: Boolean,
        val boolResult: Boolean,
        val stringResult: String,
        val errorClass: String,
    )

    companion object {
        val completions = CopyOnWriteArrayList<Completion>()

        @JvmStatic @Implementation
        protected fun nativeOnComplete(requestId: Long, success: Boolean, boolResult: Boolean, stringResult: String, errorClass: String) {
            completions.add(Completion(requestId, success, boolResult, stringResult, errorClass))
        }
    }
}
