/*
 * Receives a config request's success flag, boolean result and error text.
 */
package com.torvazo.pushhub.unity

interface PushHubUnityConfigCallback {
    fun onComplete(success: Boolean, result: Boolean, error: String?)
}
