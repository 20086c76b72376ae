/*
 * Error with a status code, where 408, 429 and codes 500 and up are retryable.
 */
package com.torvazo.pushhub

class PushHubException(
    val statusCode: Int,
    message: String,
) : Exception(message) {
    val isRetryable: Boolean
        get() = statusCode == 408 || statusCode == 429 || statusCode >= 500
}
