package com.torvazo.pushhub

/**
 * Kurulum kimliği, kimlik bilgisi ve token durumunu tutan depolama.
 */
internal interface PushHubInstallationStore {
    /**
     * Every field is nullable, so a fresh store with nothing saved reads back null for each one.
     */
    var installationId: String?
    var credential: String?
    var deviceToken: String?
    var registeredAt: Long?
    var lastTokenRefreshAt: Long?
    var lastTokenRefreshStatus: String?
    var lastErrorCode: String?
    var lastSdkVersion: String?
    var pendingDeviceToken: String?
    var lastContextFingerprint: String?
}
