/*
 * Passes Firebase token and message callbacks to PushHub and then to hooks that subclasses can
 * override. runCatching keeps PushHub failures from blocking those hooks.
 */
package com.torvazo.pushhub

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

open class PushHubFirebaseMessagingService : FirebaseMessagingService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        runCatching { PushHub.scheduleTokenRefresh(applicationContext, token) }
        onPushHubToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Config-refresh messages are handled only by PushHub and return before reporting and
        // before onPushHubMessage.
        if (PushHubDataMessages.isConfigRefresh(message.data)) {
            runCatching { PushHub.handleConfigRefreshMessage(applicationContext, message.data) }
            return
        }
        // Receipt is reported only when background configuration returns true, and the report runs
        // on the IO scope without blocking this callback.
        if (runCatching { PushHub.configureForBackgroundWork(applicationContext) }.getOrDefault(false)) {
            scope.launch { runCatching { PushHub.reportReceived(message.data) } }
        }
        onPushHubMessage(message)
    }

    protected open fun onPushHubToken(token: String) = Unit

    protected open fun onPushHubMessage(message: RemoteMessage) = Unit
}
