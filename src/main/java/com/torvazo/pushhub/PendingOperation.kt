/*
 * Records an operation awaiting processing: target path, body and creation time in epoch
 * milliseconds.
 */
package com.torvazo.pushhub

data class PendingOperation(
    val id: String,
    val path: String,
    val body: String,
    val createdAt: Long = System.currentTimeMillis()
)
