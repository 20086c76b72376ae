package com.torvazo.pushhub

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec

/**
 * Checks the `X-PushHub-Signature` of a config body: `<keyId>:<base64 DER SHA256withECDSA
 * signature over the exact body bytes>`, against EC P-256 public keys given as base64 X.509.
 */
internal class RemoteConfigSignatureVerifier private constructor(
    private val keys: Map<String, PublicKey>,
) {
    /** Returns [bytes] when [signature] is a valid signature of them by a trusted key. */
    fun verify(bytes: ByteArray?, signature: String?): ByteArray {
        if (bytes == null || signature.isNullOrBlank()) {
            throw PushHubSignatureException("The remote config carries no signature.")
        }
        val keyId = signature.substringBefore(':')
        val key = keys[keyId]
            ?: throw PushHubSignatureException("The remote config is signed with an unknown key \"$keyId\".")
        val valid = runCatching {
            Signature.getInstance(ALGORITHM).run {
                initVerify(key)
                update(bytes)
                verify(Base64.decode(signature.substringAfter(':', ""), Base64.DEFAULT))
            }
        }.getOrDefault(false)
        if (!valid) throw PushHubSignatureException("The remote config signature by key \"$keyId\" is not valid.")
        return bytes
    }

    companion object {
        private const val ALGORITHM = "SHA256withECDSA"

        /** Null for no keys: nothing is checked. Throws IllegalArgumentException for a bad key. */
        fun create(keys: Map<String, String>): RemoteConfigSignatureVerifier? {
            if (keys.isEmpty()) return null
            return RemoteConfigSignatureVerifier(keys.mapValues { (id, encoded) -> publicKey(id, encoded) })
        }

        /** A verifier that rejects every config. */
        fun trustingNothing() = RemoteConfigSignatureVerifier(emptyMap())

        private fun publicKey(id: String, encoded: String): PublicKey {
            require(id.isNotBlank() && ':' !in id) { "A signing key id must be non-blank and without ':'." }
            val key = runCatching {
                KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(encoded, Base64.DEFAULT)))
            }.getOrNull()
            require(key is ECPublicKey && key.params.curve.field.fieldSize == 256) {
                "The signing key \"$id\" is not a base64 X.509 EC P-256 public key."
            }
            return key
        }
    }
}
