/*
 * Validates setup values when an instance is built, so every instance has a ph_pub_ key, an
 * allowed endpoint and a null or positive bundle version.
 */
package com.torvazo.pushhub

import java.net.URI
import java.util.UUID

data class PushHubConfig @JvmOverloads constructor(
    val appId: UUID,
    val publishableKey: String,
    val endpoint: String = "https://notify-service.example/api/v1",
    val logLevel: PushHubLogLevel = PushHubLogLevel.ERROR,
    val bundleVersion: Int? = null,
    val packageName: String? = null,
    val environment: String? = null,
    val provider: String? = null
) {
    init {
        require(publishableKey.startsWith("ph_pub_")) {
            "Use an app publishable key beginning with ph_pub_."
        }
        val uri = URI(endpoint)
        require(uri.scheme == "https" || uri.host in setOf("localhost", "10.0.2.2")) {
            "The PushHub endpoint must use HTTPS."
        }
        bundleVersion?.let { require(it > 0) { "Bundle version must be positive." } }
    }
}
