/*
 * Wraps the backend's JSON-over-HTTP SDK endpoints for one device installation. challenge is
 * called first, and install echoes that challenge's id and value along with the device token. The
 * other installation calls take an installation id and credential. Every JSON call goes through
 * request, which relies on open for the URL, Accept and optional Authorization headers, writes the
 * body, and turns any non-2xx status into PushHubException. fetchConfig also uses open but makes a
 * conditional GET and returns raw bytes, ETag and signature instead of parsed JSON.
 */
package com.torvazo.pushhub

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class PushHubApi(private val config: PushHubConfig) : PushHubInstallationApi {
    override fun challenge(): JSONObject = request(
        method = "POST",
        path = "/sdk/challenges",
        body = JSONObject()
            .put("appId", config.appId.toString())
            .put("publishableKey", config.publishableKey),
    )

    override fun install(
        challenge: JSONObject,
        token: String,
        provider: String,
        context: JSONObject?,
    ): JSONObject {
        val body = JSONObject()
            .put("challengeId", challenge.getString("id"))
            .put("challenge", challenge.getString("challenge"))
            .put("deviceToken", token)
            .put("platform", "Android")
            .put("provider", provider)
            .put("sdkName", "android")
            .put("sdkVersion", PushHub.VERSION)
        // Context is added only when non-null, so the key is left out rather than sent empty.
        context?.let { body.put("context", it) }
        return request("POST", "/sdk/installations", body)
    }

    override fun update(id: String, credential: String, payload: JSONObject): JSONObject =
        request("PATCH", "/sdk/installations/$id", payload, credential)

    fun event(id: String, credential: String, name: String, properties: Map<String, String>, idempotencyKey: String): JSONObject =
        request(
            "POST",
            "/sdk/installations/$id/events",
            JSONObject().put("name", name).put(
                "properties",
                JSONObject(properties),
            ),
            credential,
            mapOf("Idempotency-Key" to idempotencyKey),
        )

    /**
     * With org.json, putting a null actionId removes the key, so the field is simply left out of
     * the body.
     */
    fun receipt(
        id: String,
        credential: String,
        receiptToken: String,
        event: String,
        actionId: String? = null,
    ): JSONObject = request(
        "POST",
        "/sdk/installations/$id/receipts",
        JSONObject()
            .put("receiptToken", receiptToken)
            .put("event", event)
            .put("actionId", actionId),
        credential,
    )

    /**
     * The operation's stored id becomes the Idempotency-Key, so every replay of one operation
     * sends the same key.
     */
    fun replay(credential: String, operation: PendingOperation): JSONObject =
        request(
            "POST",
            operation.path,
            JSONObject(operation.body),
            credential,
            mapOf("Idempotency-Key" to operation.id),
        )

    /**
     * The empty body is never sent, because request turns off output for DELETE.
     */
    fun deactivate(id: String, credential: String): JSONObject =
        request("DELETE", "/sdk/installations/$id", JSONObject(), credential)

    fun fetchConfig(
        id: String,
        credential: String,
        etag: String?,
        timeoutMillis: Int,
    ): RemoteConfigFetchResult {
        val connection = open("GET", "/sdk/installations/$id/config", credential)
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        connection.useCaches = false
        // When an ETag is given, the GET becomes conditional and the server may answer 304.
        etag?.let { connection.setRequestProperty("If-None-Match", it) }
        try {
            val statusCode = connection.responseCode
            val responseEtag = connection.getHeaderField("ETag")?.takeUnless(String::isBlank)
            if (statusCode == 304) {
                // If the 304 has no ETag or a blank one, the caller's ETag is kept. For example,
                // sending "abc" and getting no header gives NotModified("abc").
                return RemoteConfigFetchResult.NotModified(responseEtag ?: etag)
            }
            if (statusCode !in 200..299) {
                // Read and discard the error body before failing.
                connection.errorStream?.use { it.readBytes() }
                throw PushHubException(statusCode, "PushHub request failed ($statusCode).")
            }
            // A null input stream gives an empty byte array instead of failing.
            val body = connection.inputStream?.use { it.readBytes() } ?: ByteArray(0)
            return RemoteConfigFetchResult.Body(
                bytes = body,
                etag = responseEtag,
                signature = connection.getHeaderField("X-PushHub-Signature"),
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun open(method: String, path: String, credential: String?): HttpURLConnection =
        (URL(config.endpoint.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            // Without a credential no Authorization header is sent, which is the case for
            // challenge and install.
            credential?.let { setRequestProperty("Authorization", "PushHubInstallation $it") }
        }

    private fun request(
        method: String,
        path: String,
        body: JSONObject,
        credential: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        val connection = open(method, path, credential)
        // The timeouts are fixed here, while fetchConfig uses the caller's value for both.
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        // For DELETE no body is written, but the Content-Type header below is still set.
        connection.doOutput = method != "DELETE"
        connection.setRequestProperty("Content-Type", "application/json")
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        // The finally block disconnects on every path, including a failed write or read.
        val (statusCode, text) = try {
            if (connection.doOutput) connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val statusCode = connection.responseCode
            // For non-2xx statuses the body comes from errorStream. A null stream yields empty
            // text.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            statusCode to stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        } finally {
            connection.disconnect()
        }
        // The error body has already been read, but the exception carries only the status code.
        if (statusCode !in 200..299) {
            throw PushHubException(statusCode, "PushHub request failed ($statusCode).")
        }
        // A blank 2xx body, such as a 204, yields an empty JSONObject. Non-JSON text makes the
        // JSONObject constructor throw.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
