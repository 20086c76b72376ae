/*
 * Records one of three consent states, with UNKNOWN listed first.
 */
package com.torvazo.pushhub

enum class PushHubConsent {
    UNKNOWN,
    GRANTED,
    DENIED
}
