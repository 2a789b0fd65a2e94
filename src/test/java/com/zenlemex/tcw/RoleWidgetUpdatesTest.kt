/*
 * Checks how RoleWidgetUpdates fetches, keeps and retries role snapshots through WorkManager, and
 * how WidgetApi reads HTTP answers. It also checks that placing and removing widgets starts and
 * stops the periodic work. Tests either enqueue work and let RoleWidgetHost.runQueuedWork play it
 * to the end, or call the suspend refresh and retry directly under runBlocking. Failing origins
 * come from HostTest.answering or from a loopback port that was bound and released.
 */
package com.zenlemex.tcw

import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.net.InetAddress
import java.net.ServerSocket
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RoleWidgetUpdatesTest : HostTest() {
    @Test fun `the refresh fetches the shown role's snapshot, and the widget shows it`() {
        val id = showing(session(), "r-102")
        // The refresh runs as queued work, so runQueuedWork is what makes the fetch happen before
        // the stored snapshot is read.
        RoleWidgetUpdates.refreshAfterChange(context)
        RoleWidgetHost.runQueuedWork()
        assertEquals("ok", WidgetStore.snapshot(context, "r-102")!!.payload.getString("state"))
        RoleWidgetHost.widgetShowing(id, "Tobin")
    }

    @Test fun `a snapshot under a minute old is kept, unless it says signed out`() {
        val session = session()
        showing(session, "r-101")
        WidgetStore.saveSnapshot(context, session, "r-101", JSONObject().put("state", "not_ready"))
        // refresh reports true both times. A fresh not_ready snapshot is left as it is, while a
        // fresh signed_out one is fetched again and replaced by the API's ok answer.
        assertTrue(runBlocking { RoleWidgetUpdates.refresh(context) })
        assertEquals("not_ready", WidgetStore.snapshot(context, "r-101")!!.payload.getString("state"))
        WidgetStore.saveSnapshot(context, session, "r-101", JSONObject().put("state", "signed_out"))
        assertTrue(runBlocking { RoleWidgetUpdates.refresh(context) })
        assertEquals("ok", WidgetStore.snapshot(context, "r-101")!!.payload.getString("state"))
    }

    @Test fun `failures are retried twice, after 30 s and 60 s or a longer Retry-After, but not a 404`() {
        // Binding port 0 and closing the socket at once leaves a loopback port with nothing
        // listening, so each connection is refused.
        val closed = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // For a 503 and a refused connection, the expected delays are 30 s then 60 s. A
        // Retry-After of 45 raises only the first delay to 45 s, because 60 s already exceeds it.
        // A 404 is expected to queue no retry at all.
        for ((origin, delays) in listOf(
            answering(503) to listOf(30_000L, 60_000L),
            closed to listOf(30_000L, 60_000L),
            answering(429, "", "Retry-After" to "45") to listOf(45_000L, 60_000L),
            answering(404) to emptyList(),
        )) {
            val session = session(origin = origin)
            showing(session, "r-101")
            RoleWidgetUpdates.refreshAfterChange(context)
            RoleWidgetHost.runQueuedWork()
            // Each pass uses a new origin and so a new session; the tag joins that session's key
            // with the role to find only this pass's retries.
            val tag = RoleWidgetUpdates.retryTag(RoleWidgetUpdates.sessionKey(session), "r-101")
            val retries = WorkManager.getInstance(context).getWorkInfosByTag(tag).get()
            // Delays are sorted because the query's order is not relied on, and origin is the
            // assertion message so a failure names its pass.
            assertEquals(origin, delays, retries.map { it.initialDelayMillis }.sorted())
            // The origin keeps failing, so every retry queued for this pass must end FAILED; for
            // the 404 pass the list is empty.
            assertTrue(retries.all { it.state == WorkInfo.State.FAILED })
        }
    }

    @Test fun `a retry for an older session or a role no widget shows is dropped`() {
        val session = session()
        showing(session, "r-101")
        val key = RoleWidgetUpdates.sessionKey(session)
        // retry returns true even when it drops the work, so the stored snapshot is what shows
        // whether anything was fetched. "older" never matches the current key, and no widget shows
        // r-102.
        assertTrue(runBlocking { RoleWidgetUpdates.retry(context, "r-101", "older", 1) })
        assertTrue(runBlocking { RoleWidgetUpdates.retry(context, "r-102", key, 1) })
        assertNull(WidgetStore.snapshot(context, "r-101"))
        assertTrue(runBlocking { RoleWidgetUpdates.retry(context, "r-101", key, 1) })
        assertNotNull(WidgetStore.snapshot(context, "r-101"))
    }

    @Test fun `401 and 403 read as signed out, Retry-After as seconds or a date, another role's answer fails`() {
        for (status in listOf(401, 403)) {
            assertEquals("signed_out", WidgetApi.snapshot(session(origin = answering(status)), "r-1").getString("state"))
        }
        // Returns the retryAfterMillis of the exception thrown for a 503 that carries the given
        // headers.
        fun retryAfter(vararg header: Pair<String, String>) = assertThrows(WidgetHttpException::class.java) {
            WidgetApi.snapshot(session(origin = answering(503, "", *header)), "r-1")
        }.retryAfterMillis
        assertEquals(120_000L, retryAfter("Retry-After" to "120"))
        val inNinety = ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(90).format(DateTimeFormatter.RFC_1123_DATE_TIME)
        // An HTTP-date 90 s ahead; the range allows for its whole-second precision and for time
        // spent before the header is read.
        assertTrue(retryAfter("Retry-After" to inNinety)!! in 88_000L..91_000L)
        assertNull(retryAfter())
        val other = answering(200, JSONObject().put("state", "ok").put("role_id", "r-2").toString())
        // An ok answer for r-2 when r-1 was asked for is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { WidgetApi.snapshot(session(origin = other), "r-1") }
    }

    @Test fun `timeouts, rate limits and server errors are retryable, other statuses are not`() {
        val statuses = listOf(400, 404, 408, 429, 500, 599, 600)
        // Only 408, 429 and 500 to 599 pass. 600 lies beyond the server-error range, and 400 and
        // 404 are client errors.
        assertEquals(listOf(408, 429, 500, 599), statuses.filter { WidgetHttpException(it, null).retryable })
    }

    /**
     * Three widgets show two roles. Removing the first keeps r-101's snapshot because the second
     * still shows it. Removing the third drops r-102's snapshot, and removing the last leaves the
     * unique periodic work cancelled.
     */
    @Test fun `the first widget schedules refreshes, a removed one drops what only it showed, the last cancels all`() {
        val session = session()
        val first = placedWidget(session, "r-101")
        // placeWidget sends APPWIDGET_ENABLED for the first widget, after which the periodic work
        // is found queued.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("role-widget-periodic").state)
        val second = placedWidget(session, "r-101")
        val third = placedWidget(session, "r-102")
        RoleWidgetHost.removeWidget(first)
        assertNull(WidgetStore.role(context, first))
        assertNotNull(WidgetStore.snapshot(context, "r-101"))
        RoleWidgetHost.removeWidget(third)
        assertNull(WidgetStore.snapshot(context, "r-102"))
        // With no id left, removeWidget also sends APPWIDGET_DISABLED.
        RoleWidgetHost.removeWidget(second)
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork("role-widget-periodic").state)
    }
}
