/*
 * Logging levels; a stored configuration with an unknown level falls back to ERROR.
 */
package com.torvazo.pushhub

enum class PushHubLogLevel { NONE, ERROR, DEBUG }
