/*
 * Runs the pending synchronization in the background and maps its outcome to a WorkManager result.
 */
package com.torvazo.pushhub

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Bekleyen işlemleri senkronize eder ve WorkManager'a başarı, yeniden deneme ya da hata döndürür. */
internal class PushHubRetryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val isConfigured = runCatching {
            PushHub.configureForBackgroundWork(applicationContext)
        }.getOrDefault(false)
        // If the configure step returns false or throws, the work ends as failed and is not
        // retried.
        if (!isConfigured) return Result.failure()

        return try {
            PushHub.synchronizePending()
            // The work succeeds only when no operations remain queued; if any are left,
            // WorkManager is asked to retry.
            if (PushHub.diagnostics().queuedOperations == 0) Result.success() else Result.retry()
        } catch (error: PushHubException) {
            if (error.isRetryable) Result.retry() else Result.failure()
        } catch (_: PushHubProviderException) {
            Result.retry()
        } catch (_: Exception) {
            Result.failure()
        }
    }
}
