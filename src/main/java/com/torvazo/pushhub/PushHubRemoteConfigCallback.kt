package com.torvazo.pushhub

/** Remote Config işlemi bittiğinde sonuç ve varsa hata ile çağrılır. */
fun interface PushHubRemoteConfigCallback {
    /**
     * The error argument may be null when the operation has no error to report.
     */
    fun onComplete(result: Boolean, error: Throwable?)
}
