package com.zenlemex.tcw

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

private const val RETRY_ROLE = "roleId"
private const val RETRY_SESSION = "sessionKey"
private const val RETRY_ATTEMPT = "attempt"
private const val MAX_RETRIES = 2

class RoleWidgetRetryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val roleId = requireNotNull(inputData.getString(RETRY_ROLE))
        val sessionKey = requireNotNull(inputData.getString(RETRY_SESSION))
        val attempt = inputData.getInt(RETRY_ATTEMPT, 0)
        // Missing ids or an attempt outside 1..MAX_RETRIES throw here, ending this work instead of
        // retrying.
        require(attempt in 1..MAX_RETRIES)

        val success = RoleWidgetUpdates.retry(
            applicationContext,
            roleId,
            sessionKey,
            attempt,
        )
        // Redraw even when the retry failed, so widgets reflect this attempt's outcome.
        RoleWidget().updateAll(applicationContext)
        return if (success) Result.success() else Result.failure()
    }
}
