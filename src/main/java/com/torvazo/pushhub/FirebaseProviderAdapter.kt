/*
 * Supplies the Firebase Cloud Messaging token on a background IO thread, initializing Firebase
 * when needed and turning setup or fetch failures into coded PushHubProviderException errors.
 */
package com.torvazo.pushhub

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FirebaseProviderAdapter(context: Context) : PushHubProviderAdapter {
    override val name: String = "FCM"
    private val applicationContext = context.applicationContext

    override suspend fun currentToken(): String = withContext(Dispatchers.IO) {
        // Initializes only when no app exists; a null result means Firebase options could not be
        // loaded.
        if (FirebaseApp.getApps(applicationContext).isEmpty() &&
            FirebaseApp.initializeApp(applicationContext) == null
        ) {
            throw PushHubProviderException(
                "PROVIDER_NOT_INITIALIZED",
                "Firebase is not initialized for this application."
            )
        }
        try {
            // Tasks.await blocks its thread, hence the Dispatchers.IO context.
            Tasks.await(FirebaseMessaging.getInstance().token)
        } catch (e: Throwable) {
            throw PushHubProviderException(
                "PROVIDER_TOKEN_UNAVAILABLE",
                "The Android push token is temporarily unavailable."
            )
        }
    }
}
