/*
 * Groups push setup status, consent, queued operation count and last-activity times into one value
 * object.
 */
package com.torvazo.pushhub

/**
 * Only the first five parameters are required, so a value built from just those has state
 * NOT_CONFIGURED and every later field null; copy() can fill them in afterwards.
 */
public data class PushHubDiagnostics(
    val configured: Boolean,
    val installationId: String?,
    val sdkVersion: String,
    val queuedOperations: Int,
    val consent: PushHubConsent,
    val bundleVersion: Int? = null,
    val provider: String? = null,
    val environment: String? = null,
    val state: PushHubInstallationState = PushHubInstallationState.NOT_CONFIGURED,
    val registeredAt: Long? = null,
    val lastTokenRefreshAt: Long? = null,
    val lastTokenRefreshStatus: String? = null,
    val lastReceivedAt: Long? = null,
    val lastOpenedAt: Long? = null,
    val failureCode: String? = null,
)
