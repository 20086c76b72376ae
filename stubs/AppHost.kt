/*
 * The Android app's part, as its startup would do it, for the tests and the example under
 * Robolectric: installs the device stand-ins (the Android Keystore, an HTTP stack that sends PATCH)
 * and initialises WorkManager with work-testing's helper, as no AAR holds androidx.work's R classes.
 */
package com.torvazo.pushhub.stubs

import android.content.Context
import android.util.Log
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.HttpURLConnection

object AppHost {
    fun start(context: Context) {
        AndroidKeyStoreStandIn.install()
        allowPatch()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setMinimumLoggingLevel(Log.WARN).setExecutor(SynchronousExecutor()).build(),
        )
    }

    /**
     * STAND-IN for the device's HTTP stack: Android's HttpURLConnection sends PATCH, the JDK's
     * refuses it. This puts PATCH in the place of TRACE in the JDK's list of allowed methods
     * (needs --add-opens java.base/java.net=ALL-UNNAMED, set in pom.xml).
     */
    private fun allowPatch() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}
