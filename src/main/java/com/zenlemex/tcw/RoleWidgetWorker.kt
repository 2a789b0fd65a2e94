/*
 * Periodic and on-demand job that refreshes every selected role, then redraws all widgets whether
 * or not the fetch worked. It reports failure if any role could not be fetched.
 */
package com.zenlemex.tcw

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class RoleWidgetWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val success = RoleWidgetUpdates.refresh(applicationContext)
        RoleWidget().updateAll(applicationContext)
        return if (success) Result.success() else Result.failure()
    }
}
