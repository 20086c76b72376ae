/*
 * Logs warnings under the PushHub tag, ignoring any exception the logger throws.
 */
package com.torvazo.pushhub

import android.util.Log

internal object RemoteConfigLog {
    fun warn(message: String) {
        runCatching { Log.w("PushHub", message) }
    }
}
