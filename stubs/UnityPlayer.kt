/*
 * STAND-IN for Unity's com.unity3d.player.UnityPlayer: only the static currentActivity that
 * PushHubUnityBridge reads. The host sets it to its activity.
 */
package com.unity3d.player

import android.app.Activity

class UnityPlayer {
    companion object {
        @JvmField
        var currentActivity: Activity? = null
    }
}
