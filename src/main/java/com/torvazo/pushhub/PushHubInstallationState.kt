/*
 * Enumerates the five states that an installation can be in.
 */
package com.torvazo.pushhub

enum class PushHubInstallationState {
    NOT_CONFIGURED,
    CONFIGURED,
    REGISTERED,
    RETRY_SCHEDULED,
    FAILED,
}
