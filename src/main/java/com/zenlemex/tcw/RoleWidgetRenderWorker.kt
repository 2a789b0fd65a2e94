/*
 * Background job that only redraws every placed role widget from stored data, with no network
 * fetch, and always reports success.
 */
package com.zenlemex.tcw

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class RoleWidgetRenderWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        RoleWidget().updateAll(applicationContext)
        return Result.success()
    }
}
