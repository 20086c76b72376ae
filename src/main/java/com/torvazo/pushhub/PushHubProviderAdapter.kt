/*
 * Supplies a provider name and a suspending lookup of the current token, which may be null.
 */
package com.torvazo.pushhub

interface PushHubProviderAdapter {
    val name: String
    suspend fun currentToken(): String?
}
