/*
 * STAND-IN for the PushHub API server, which can't be had here. It serves only the endpoints that
 * the SDK's PushHubApi calls, on loopback, keeping its state in memory:
 *   POST   /api/v1/sdk/challenges                 one-time challenge for the app id and key it was started with
 *   POST   /api/v1/sdk/installations              checks the challenge once, creates an installation
 *   PATCH  /api/v1/sdk/installations/{id}         stores the fields sent
 *   POST   /api/v1/sdk/installations/{id}/events  stores an event once per Idempotency-Key
 *   POST   /api/v1/sdk/installations/{id}/receipts
 *   DELETE /api/v1/sdk/installations/{id}         deactivates the installation
 *   GET    /api/v1/sdk/installations/{id}/config  the config file, with ETag, 304 and X-PushHub-Signature
 * Calls on an installation need `Authorization: PushHubInstallation <credential>`, else 401.
 * Run it: see README ("The stand-in API server"); tests start it in-process on a free port.
 */
package com.torvazo.pushhub.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class PushHubApiServer(
    private val appId: String,
    private val publishableKey: String,
    /** The config document `{"version", "parameters", "minimumFetchIntervalSeconds"}`, read on each request. */
    private val configFile: File,
    port: Int = 0,
) : AutoCloseable {
    class Installation(val id: String, val credential: String, val fields: JSONObject) {
        @Volatile var active = true
        val events = mutableListOf<JSONObject>()
        val receipts = mutableListOf<JSONObject>()
        val idempotencyKeys = mutableSetOf<String>()
    }

    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val challenges = ConcurrentHashMap<String, String>()
    private val keyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()

    val installations = ConcurrentHashMap<String, Installation>()
    val signingKeyId = "standin-" + token(6)
    val signingPublicKey: String = Base64.getEncoder().encodeToString(keyPair.public.encoded)
    val endpoint get() = "http://localhost:${http.address.port}/api/v1"

    /** Every call as "METHOD path status", the path after /api/v1/sdk/, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()

    /** While true every call is answered 503, so the SDK's retry paths can be reached. */
    @Volatile var unavailable = false

    init {
        http.createContext("/api/v1/sdk/") { exchange ->
            val reply = runCatching { if (unavailable) Reply(503) else route(exchange) }
                .getOrElse { Reply(400, JSONObject().put("error", it.toString())) }
            requests += "${exchange.requestMethod} ${exchange.requestURI.path.removePrefix("/api/v1/sdk/")} ${reply.status}"
            val body = reply.body?.toByteArray() ?: ByteArray(0)
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
            exchange.close()
        }
        http.start()
    }

    private class Reply(val status: Int, json: JSONObject? = null, val headers: Map<String, String> = emptyMap()) {
        var body: String? = json?.toString()
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.removePrefix("/api/v1/sdk/").trimEnd('/').split('/')
        val method = exchange.requestMethod
        val text = exchange.requestBody.use { String(it.readBytes()) }
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (path == listOf("challenges") && method == "POST") return challenge(body)
        if (path == listOf("installations") && method == "POST") return install(body)
        if (path.size !in 2..3 || path[0] != "installations") return Reply(404)
        val installation = installations[path[1]]
            ?.takeIf { it.active && exchange.requestHeaders.getFirst("Authorization") == "PushHubInstallation ${it.credential}" }
            ?: return Reply(401)
        return synchronized(installation) {
            when (path.getOrNull(2) to method) {
                null to "PATCH" -> update(installation, body)
                null to "DELETE" -> Reply(204).also { installation.active = false }
                "events" to "POST" -> event(installation, body, exchange.requestHeaders.getFirst("Idempotency-Key"))
                "receipts" to "POST" -> Reply(202).also {
                    installation.receipts += JSONObject().put("receiptToken", body.getString("receiptToken"))
                        .put("event", body.getString("event")).put("actionId", body.opt("actionId"))
                }
                "config" to "GET" -> config(exchange.requestHeaders.getFirst("If-None-Match"))
                else -> Reply(405)
            }
        }
    }

    private fun challenge(body: JSONObject): Reply {
        if (body.optString("appId") != appId || body.optString("publishableKey") != publishableKey) return Reply(401)
        val id = UUID.randomUUID().toString()
        val challenge = token(24)
        challenges[id] = challenge
        return Reply(201, JSONObject().put("id", id).put("challenge", challenge))
    }

    private fun install(body: JSONObject): Reply {
        val id = body.optString("challengeId")
        // remove(key, value) takes the challenge only when it matches, so each is used once.
        if (!challenges.remove(id, body.optString("challenge"))) return Reply(401)
        if (body.optString("deviceToken").isBlank()) return Reply(422)
        val installation = Installation(UUID.randomUUID().toString(), token(32), JSONObject(body.toString()))
        installation.fields.remove("challengeId")
        installation.fields.remove("challenge")
        installations[installation.id] = installation
        return Reply(201, JSONObject().put("id", installation.id).put("credential", installation.credential))
    }

    private fun update(installation: Installation, body: JSONObject): Reply {
        for (key in body.keys()) {
            if (key == "unlinkUser") {
                if (body.getBoolean(key)) installation.fields.remove("userId")
            } else {
                installation.fields.put(key, body.get(key))
            }
        }
        return Reply(200, JSONObject().put("id", installation.id))
    }

    private fun event(installation: Installation, body: JSONObject, idempotencyKey: String?): Reply {
        // A repeated key is answered as accepted without storing the event again.
        if (idempotencyKey != null && !installation.idempotencyKeys.add(idempotencyKey)) {
            return Reply(200, JSONObject().put("duplicate", true))
        }
        installation.events += JSONObject().put("name", body.getString("name"))
            .put("properties", body.optJSONObject("properties") ?: JSONObject())
            .put("idempotencyKey", idempotencyKey)
        return Reply(202, JSONObject().put("duplicate", false))
    }

    private fun config(ifNoneMatch: String?): Reply {
        val bytes = configFile.readBytes()
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) } + "\""
        if (ifNoneMatch == etag) return Reply(304, headers = mapOf("ETag" to etag))
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keyPair.private)
            update(bytes)
            Base64.getEncoder().encodeToString(sign())
        }
        return Reply(200, headers = mapOf("ETag" to etag, "X-PushHub-Signature" to "$signingKeyId:$signature"))
            .apply { body = String(bytes) }
    }

    private fun token(size: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(size).also(random::nextBytes))

    override fun close() = http.stop(0)
}

/** `[port] [appId] [publishableKey] [configFile]`; the defaults match the example app's bundle. */
fun main(args: Array<String>) {
    val server = PushHubApiServer(
        appId = args.getOrElse(1) { "3f6c1f1e-8a52-4c1b-9d3e-2b7f0e1a9c44" },
        publishableKey = args.getOrElse(2) { "ph_pub_example" },
        configFile = File(args.getOrElse(3) { "stubs/remote-config.json" }),
        port = args.getOrElse(0) { "8765" }.toInt(),
    )
    println("PushHub API stand-in on ${server.endpoint}")
    println("signing key id: ${server.signingKeyId}")
    println("signing public key: ${server.signingPublicKey}")
}
