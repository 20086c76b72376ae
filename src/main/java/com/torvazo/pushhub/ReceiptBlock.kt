/*
 * Reports a received, opened or action event for a push payload. If the call fails in a retryable
 * way, it queues the report for a later retry. It then records local timestamps.
 */
package com.torvazo.pushhub

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class ReceiptBlock(
    private val payload: Map<String, String>,
    private val event: String,
    private val actionId: String?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Payloads without a receipt token are skipped entirely, including the timestamp updates.
        val token = payload["pushhub_receipt_token"] ?: return
        val (id, credential) = PushHub.credentialPair()
        try {
            PushHub.api.receipt(id, credential, token, event, actionId)
        } catch (error: PushHubException) {
            if (error.isRetryable) {
                // The queued body holds the same token, event and actionId; JSONObject.put drops
                // the key when actionId is null.
                PushHub.store.enqueue(
                    PendingOperation(
                        UUID.randomUUID().toString(),
                        "/sdk/installations/$id/receipts",
                        JSONObject()
                            .put("receiptToken", token)
                            .put("event", event)
                            .put("actionId", actionId)
                            .toString()
                    )
                )
                PushHub.scheduleRetry()
            } else throw error
        }
        // Timestamps are set after a successful send or a queued retry; non-retryable errors skip
        // them.
        if (event == "received") PushHub.store.lastReceivedAt = System.currentTimeMillis()
        if (event == "opened" || event == "action")
            PushHub.store.lastOpenedAt = System.currentTimeMillis()
    }
}
