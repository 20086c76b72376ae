package com.torvazo.pushhub

/** The bundled pushhub.json or manifest.json was refused; [code] names the failed check. */
class PushHubBundleException(
    val code: String,
    message: String,
) : Exception(message)
