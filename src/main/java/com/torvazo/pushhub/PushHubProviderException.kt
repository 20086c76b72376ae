package com.torvazo.pushhub

/** A push provider could not give a device token; [code] tells why (PROVIDER_*). */
class PushHubProviderException(
    val code: String,
    message: String,
) : Exception(message)
