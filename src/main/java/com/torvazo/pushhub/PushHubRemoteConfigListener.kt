package com.torvazo.pushhub

/** Değeri değişen anahtarlarla çağrılır. */
fun interface PushHubRemoteConfigListener {
    /**
     * The argument contains only the keys whose values changed.
     */
    fun onUpdated(changedKeys: Set<String>)
}
