/*
 * Declares the backend installation calls: fetch a challenge, pass it with a token and provider to
 * install, and update by id and credential.
 */
package com.torvazo.pushhub

import org.json.JSONObject

/**
 * SDK içindeki install/update endpoint sözleşmesi.
 */
internal interface PushHubInstallationApi {
    fun challenge(): JSONObject

    fun install(
        challenge: JSONObject,
        token: String,
        provider: String,
        context: JSONObject? = null,
    ): JSONObject

    fun update(
        id: String,
        credential: String,
        payload: JSONObject,
    ): JSONObject
}
