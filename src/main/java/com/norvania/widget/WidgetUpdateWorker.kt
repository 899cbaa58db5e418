/*
 * Runs WidgetRepository.refresh as a WorkManager coroutine job, triggered periodically through
 * WidgetScheduler or on demand through enqueueImmediate.
 */
package com.norvania.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

class WidgetUpdateWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            WidgetRepository.refresh(applicationContext)
            Result.success()
        } catch (_: Exception) {
            Result.success()
        }
    }

    companion object {
        private const val UNIQUE_IMMEDIATE = "uv_widget_immediate"

        fun enqueueImmediate(context: Context) {
            val request = OneTimeWorkRequest.Builder(WidgetUpdateWorker::class.java).build()
            // REPLACE cancels any pending or running immediate request first, so rapid repeated
            // triggers collapse into the latest one.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_IMMEDIATE,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
