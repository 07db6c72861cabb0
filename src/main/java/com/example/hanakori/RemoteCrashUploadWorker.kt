/*
 * Background job that uploads pending crash reports through the crash reporter. It asks
 * WorkManager to retry later while any report remains undelivered or failed for a retryable
 * reason.
 */
package com.example.hanakori

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoteCrashUploadWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result =
        withContext(Dispatchers.IO) {
            val delivered = RemoteCrashReporter.uploadPendingReports(applicationContext)
            if (delivered) Result.success() else Result.retry()
        }
}
