/*
 * Keeps one server-side installation for this device. The first synchronize registers it using a
 * fresh challenge and the device token. Later calls send only the token, SDK version or device
 * context that changed since the values last stored. All state lives in the store: a stored id and
 * credential decide install versus update, and the last token, SDK version and fingerprint are the
 * baseline for spotting a change. A failure records an error code in the store and is rethrown,
 * except for cancellation, which leaves the code untouched.
 */
package com.torvazo.pushhub

import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Registers this device's installation once, then keeps it in step: a changed token, SDK version
 * or device context is sent as an update, and nothing is sent while all three stay the same.
 */
internal class PushHubInstallationCoordinator(
    private val api: PushHubInstallationApi,
    private val store: PushHubInstallationStore,
    private val provider: PushHubProviderAdapter,
    private val sdkVersion: String,
    private val deviceContext: () -> PushHubDeviceContext,
) {
    /** Installs or re-syncs the installation and returns its id. */
    suspend fun synchronize(deviceToken: String? = null): String = try {
        // A token passed by the caller wins over a pending one, and a pending one wins over the
        // provider. The provider is asked only when both are null.
        val token = deviceToken ?: store.pendingDeviceToken ?: provider.currentToken()
        val id = store.installationId
        val credential = store.credential
        (if (id == null || credential == null) install(token) else update(id, credential, token))
            .also {
                // Clears the pending token only if it is the token just used. A pending token that
                // a caller-passed token overrode stays for a later sync.
                if (store.pendingDeviceToken == token) store.pendingDeviceToken = null
                // Success clears any error code recorded by an earlier failed call.
                store.lastErrorCode = null
            }
    } catch (error: Exception) {
        // A cancelled coroutine is not recorded as a failed installation. The exception is still
        // rethrown so cancellation propagates.
        if (error !is CancellationException) store.lastErrorCode = errorCode(error)
        throw error
    }

    /** Sends the device context only when its fingerprint differs from the stored one. */
    fun reportContextIfChanged() {
        // Does nothing until install has stored both an id and a credential.
        val id = store.installationId ?: return
        val credential = store.credential ?: return
        val context = deviceContext()
        if (context.fingerprint == store.lastContextFingerprint) return
        api.update(id, credential, JSONObject().put("context", context.toJson()))
        // Stored only after update returns. If update throws, the old fingerprint stays, so the
        // next call sends the context again.
        store.lastContextFingerprint = context.fingerprint
    }

    private fun install(token: String?): String {
        // Registration cannot go ahead without a token. The code PROVIDER_TOKEN_UNAVAILABLE then
        // reaches store.lastErrorCode through synchronize's catch.
        val deviceToken = token ?: throw PushHubProviderException(
            "PROVIDER_TOKEN_UNAVAILABLE",
            "No push token is available to register this installation.",
        )
        val context = deviceContext()
        // A fresh challenge is fetched for each install and passed straight into it.
        val answer = api.install(api.challenge(), deviceToken, provider.name, context.toJson())
        val id = answer.getString("id")
        store.installationId = id
        store.credential = answer.getString("credential")
        // Storing exactly what was sent makes the next synchronize send nothing unless the token,
        // SDK version or context later moves.
        store.deviceToken = deviceToken
        store.registeredAt = System.currentTimeMillis()
        store.lastSdkVersion = sdkVersion
        store.lastContextFingerprint = context.fingerprint
        return id
    }

    private fun update(id: String, credential: String, token: String?): String {
        val payload = JSONObject()
        // A null token means none is known, not that one was removed, so it never counts as a
        // change. For example, stored token-1 with token-2 passed gives true; token-1 passed gives
        // false.
        val tokenChanged = token != null && token != store.deviceToken
        if (tokenChanged) payload.put("deviceToken", token)
        if (sdkVersion != store.lastSdkVersion) payload.put("sdkVersion", sdkVersion)
        val context = deviceContext()
        if (context.fingerprint != store.lastContextFingerprint) payload.put("context", context.toJson())
        // Nothing changed, so no request is made and the stored id is returned.
        if (payload.length() == 0) return id
        try {
            api.update(id, credential, payload)
        } catch (error: Exception) {
            // A token refresh is recorded as FAILED only when this update was carrying a new
            // token.
            if (tokenChanged) recordTokenRefresh("FAILED")
            throw error
        }
        if (tokenChanged) {
            store.deviceToken = token
            recordTokenRefresh("SUCCEEDED")
        }
        // The SDK version and fingerprint become the new baseline only after the update succeeded.
        store.lastSdkVersion = sdkVersion
        store.lastContextFingerprint = context.fingerprint
        return id
    }

    private fun recordTokenRefresh(status: String) {
        store.lastTokenRefreshAt = System.currentTimeMillis()
        store.lastTokenRefreshStatus = status
    }

    /**
     * A retryable PushHubException maps to NETWORK_RETRY_SCHEDULED, and any other maps to
     * HTTP_<status>, for example a non-retryable 403 gives HTTP_403. A provider failure keeps its
     * own code.
     */
    private fun errorCode(error: Exception): String = when (error) {
        is PushHubException ->
            if (error.isRetryable) "NETWORK_RETRY_SCHEDULED" else "HTTP_${error.statusCode}"
        is PushHubProviderException -> error.code
        else -> "INSTALLATION_FAILED"
    }
}
