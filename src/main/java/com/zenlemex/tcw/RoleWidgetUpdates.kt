/*
 * Schedules and runs role-widget data refreshes through WorkManager. Periodic and one-off
 * RoleWidgetWorker jobs call refresh, which fetches a snapshot for every role chosen by a placed
 * widget. When a role's fetch fails with an IOException, a delayed RoleWidgetRetryWorker job is
 * queued that calls retry for that role alone. refresh and retry share one mutex, so within the
 * process only one of them fetches at a time. Retries are keyed by a hash of the session, so a
 * retry queued under an older session finishes without fetching.
 */
package com.zenlemex.tcw

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.concurrent.futures.await
import androidx.glance.appwidget.updateAll
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val RETRY_ROLE = "roleId"
private const val RETRY_SESSION = "sessionKey"
private const val RETRY_ATTEMPT = "attempt"
private const val MAX_RETRIES = 2

/**
 * Runs one scheduled retry for a single role. The input carries the role id, the session key it
 * was queued under and the attempt number, 1 or 2. The widgets are redrawn after the attempt
 * whatever its outcome.
 */
class RoleWidgetRetryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val roleId = requireNotNull(inputData.getString(RETRY_ROLE))
        val sessionKey = requireNotNull(inputData.getString(RETRY_SESSION))
        val attempt = inputData.getInt(RETRY_ATTEMPT, 0)
        require(attempt in 1..MAX_RETRIES)

        val success = RoleWidgetUpdates.retry(
            applicationContext,
            roleId,
            sessionKey,
            attempt,
        )
        RoleWidget().updateAll(applicationContext)
        return if (success) Result.success() else Result.failure()
    }
}

object RoleWidgetUpdates {
    private const val PERIODIC = "role-widget-periodic"
    private const val IMMEDIATE = "role-widget-refresh"
    private const val RENDER = "role-widget-render"
    private const val RETRY = "role-widget-retry"
    private const val INTERVAL_MINUTES = 15L
    /**
     * Every job that fetches waits for a connected network; the render job has no constraint.
     */
    private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    private val refreshLock = Mutex()
    fun ids(context: Context): IntArray = AppWidgetManager.getInstance(context)
        .getAppWidgetIds(ComponentName(context, RoleWidgetReceiver::class.java))
    fun start(context: Context) {
        // UPDATE changes an existing periodic job in place rather than cancelling it. The initial
        // delay puts the first periodic run 15 minutes after enqueueing, not at once.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<RoleWidgetWorker>(INTERVAL_MINUTES, TimeUnit.MINUTES)
                .setInitialDelay(INTERVAL_MINUTES, TimeUnit.MINUTES).setConstraints(network).build())
    }
    fun stop(context: Context) {
        WorkManager.getInstance(context).apply {
            // Retries are cancelled by their shared tag because each one has its own unique name;
            // the render job is left to run.
            cancelUniqueWork(PERIODIC); cancelUniqueWork(IMMEDIATE); cancelAllWorkByTag(RETRY)
        }
    }
    @JvmStatic
    fun onAppForeground(context: Context) {
        if (ids(context).isEmpty()) return
        // KEEP leaves an already pending immediate refresh in place, so repeated foregrounding
        // queues at most one.
        start(context); enqueueRefresh(context, ExistingWorkPolicy.KEEP)
    }
    fun refreshAfterChange(context: Context) {
        if (ids(context).isEmpty()) return
        // REPLACE cancels any pending immediate refresh and queues a new one.
        enqueueRefresh(context, ExistingWorkPolicy.REPLACE)
    }
    private fun enqueueRefresh(context: Context, policy: ExistingWorkPolicy) {
        WorkManager.getInstance(context).enqueueUniqueWork(IMMEDIATE, policy,
            OneTimeWorkRequestBuilder<RoleWidgetWorker>().setConstraints(network).build())
    }
    fun renderSoon(context: Context) {
        if (ids(context).isEmpty()) return
        WorkManager.getInstance(context).enqueueUniqueWork(RENDER, ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<RoleWidgetRenderWorker>().build())
    }
    suspend fun refresh(context: Context): Boolean = refreshLock.withLock {
        withContext(Dispatchers.IO) {
            // With no stored session there is nothing to fetch, and that counts as success.
            val session = WidgetStore.session(context) ?: return@withContext true
            val key = sessionKey(session)
            val wm = WorkManager.getInstance(context)
            var complete = true
            for (role in selectedRoles(context)) {
                // Roles with a pending retry are left to the retry worker.
                val retrying = wm.getWorkInfosByTagFlow(retryTag(key, role)).first().any { !it.state.isFinished }
                // refreshRole comes first in the && so it still runs for each remaining role after
                // an earlier failure.
                if (!retrying) complete = refreshRole(context, session, key, role, 0) && complete
            }
            complete
        }
    }
    suspend fun retry(context: Context, roleId: String, expectedSessionKey: String, attempt: Int): Boolean =
        refreshLock.withLock {
        withContext(Dispatchers.IO) {
            val session = WidgetStore.session(context) ?: return@withContext true
            // A changed session, or a role that no widget shows any more, makes this retry
            // obsolete, so it reports success without fetching.
            if (sessionKey(session) != expectedSessionKey || roleId !in selectedRoles(context)) return@withContext true
            refreshRole(context, session, expectedSessionKey, roleId, attempt)
        }
    }
    /**
     * Distinct role ids across placed widgets. Widgets with no stored role are skipped, and two
     * widgets showing one role lead to a single fetch.
     */
    internal fun selectedRoles(context: Context) =
        ids(context).asSequence().mapNotNull { WidgetStore.role(context, it) }.toSet()
    internal fun sessionKey(session: WidgetSession): String {
        // Any change to origin, user, locale or token gives a new key, and the SHA-256 digest
        // keeps the raw token out of work tags and names.
        val raw = "${session.origin}\n${session.userId}\n${session.locale}\n${session.token}"
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()), Base64.URL_SAFE or Base64.NO_WRAP)
    }
    internal fun retryTag(sessionKey: String, roleId: String) = "$RETRY:$sessionKey:$roleId"
    internal suspend fun refreshRole(
        context: Context, session: WidgetSession, sessionKey: String, roleId: String, attempt: Int,
    ): Boolean {
        val current = WidgetStore.snapshot(context, roleId)
        // A syncedAt in the future gives a negative age, which falls outside the fresh range and
        // forces a fetch. A signed_out snapshot is refetched whatever its age.
        val age = System.currentTimeMillis() - (current?.syncedAt ?: 0L)
        // A snapshot synced within the last minute is considered fresh.
        if (current != null && current.payload.getString("state") != "signed_out" &&
            age in 0 until TimeUnit.MINUTES.toMillis(1)
        ) return true
        try {
            WidgetStore.saveSnapshot(context, session, roleId, WidgetApi.snapshot(session, roleId))
            return true
        } catch (exception: IOException) {
            Log.i("RoleWidget", "Snapshot request unavailable", exception)
            val http = exception as? WidgetHttpException
            if (attempt < MAX_RETRIES && (http == null || http.retryable)) {
                // Attempt 0 waits 30 s, attempt 1 waits 60 s; attempt < MAX_RETRIES allows two
                // retries at most.
                val backoffMillis = TimeUnit.SECONDS.toMillis((attempt + 1) * 30L)
                // A server Retry-After longer than the backoff wins: attempt 0 with a Retry-After
                // of 120 s waits 120000 ms.
                val delay = maxOf(backoffMillis, http?.retryAfterMillis ?: 0L)
                // This check keeps now plus delay from overflowing. A Retry-After saturated to
                // Long.MAX_VALUE therefore schedules no retry.
                if (delay < Long.MAX_VALUE - System.currentTimeMillis()) enqueueRetry(
                    context, sessionKey, roleId, attempt + 1, delay,
                )
            }
            // Only IOExceptions are caught here; JSON and state errors from WidgetApi propagate to
            // the calling worker.
            return false
        }
    }
    private suspend fun enqueueRetry(
        context: Context, sessionKey: String, roleId: String, attempt: Int, delayMillis: Long,
    ) {
        val tag = retryTag(sessionKey, roleId)
        OneTimeWorkRequestBuilder<RoleWidgetRetryWorker>()
            .setInputData(workDataOf(RETRY_ROLE to roleId, RETRY_SESSION to sessionKey, RETRY_ATTEMPT to attempt))
            .setConstraints(network)
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .addTag(RETRY)
            .addTag(tag)
            .build()
            .let {
                // The unique name includes the attempt, so KEEP drops a duplicate for the same
                // session, role and attempt while one is queued. The await returns once
                // WorkManager has recorded the request.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "$tag:$attempt", ExistingWorkPolicy.KEEP, it,
                ).result.await()
            }
    }
}
