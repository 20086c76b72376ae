package com.torvazo.pushhub

/** İmza hatası; kodu her zaman "signature" olur. */
class PushHubSignatureException(message: String) : Exception(message) {
    /**
     * The code is a fixed value and does not depend on the message.
     */
    val code: String get() = "signature"
}
