package com.torvazo.pushhub

import android.util.Base64
import org.json.JSONObject

/**
 * One copy of the remote config. The raw body and its signature are kept beside the parsed values,
 * so a later process can verify the copy again against the keys it trusts then.
 */
internal class RemoteConfigSnapshot(
    val version: Int,
    val etag: String?,
    val values: Map<String, Any>,
    val bytes: ByteArray?,
    val signature: String?,
) {
    val isEmpty: Boolean get() = bytes == null && values.isEmpty()

    /** The copy as the verified body gives it; throws PushHubSignatureException when it fails. */
    fun verified(verifier: RemoteConfigSignatureVerifier): RemoteConfigSnapshot {
        val body = verifier.verify(bytes, signature)
        val fetched = RemoteConfigFetched.parse(String(body, Charsets.UTF_8), etag)
        return RemoteConfigSnapshot(fetched.version, etag, fetched.values, body, signature)
    }

    fun isSignedFor(verifier: RemoteConfigSignatureVerifier): Boolean =
        runCatching { verifier.verify(bytes, signature) }.isSuccess

    fun toJson(): JSONObject = JSONObject()
        .put("version", version)
        .put("etag", etag ?: JSONObject.NULL)
        .put("values", RemoteConfigJson.toJsonObject(values))
        .put("bytes", bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: JSONObject.NULL)
        .put("signature", signature ?: JSONObject.NULL)

    companion object {
        val EMPTY = RemoteConfigSnapshot(0, null, emptyMap(), null, null)

        fun parse(json: JSONObject): RemoteConfigSnapshot {
            val values = LinkedHashMap<String, Any>()
            json.optJSONObject("values")?.let(RemoteConfigJson::members)
                ?.forEach { (key, value) -> if (value != null) values[key] = value }
            return RemoteConfigSnapshot(
                version = json.optInt("version", 0),
                etag = json.stringOrNull("etag"),
                values = values,
                bytes = json.stringOrNull("bytes")?.let { Base64.decode(it, Base64.NO_WRAP) },
                signature = json.stringOrNull("signature"),
            )
        }
    }
}
