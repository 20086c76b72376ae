/*
 * STAND-IN for Firebase Messaging's token service, which needs Google Play services and Google's
 * servers: a Robolectric shadow of FirebaseMessaging with only what FirebaseProviderAdapter calls.
 * Its token is made here, random and the same on every call in a process, and handed back as a
 * completed Task. Turned on for every test and the example in src/test/resources/robolectric.properties.
 */
package com.torvazo.pushhub.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.security.SecureRandom
import java.util.Base64
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(token)

    companion object {
        private val token: String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })

        private val messaging by lazy { Shadow.newInstanceOf(FirebaseMessaging::class.java) }

        @JvmStatic @Implementation
        fun getInstance(): FirebaseMessaging = messaging
    }
}
