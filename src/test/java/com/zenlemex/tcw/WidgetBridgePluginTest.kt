/*
 * Exercises the WidgetBridge plugin as the web page calls it: RoleWidgetHost.callPlugin posts a
 * Capacitor message and returns the JSON answer. The tests check what setSession stores and which
 * unique works each kind of change queues again, and that invalid input stores nothing. They also
 * check what clearSession removes and that MainActivity's onResume queues work once a widget is
 * placed.
 */
package com.zenlemex.tcw

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class WidgetBridgePluginTest : HostTest() {
    private fun page(token: String = TOKEN, locale: String = "en") =
        JSONObject().put("accessToken", token).put("apiOrigin", api.origin).put("locale", locale).put("userId", 7)

    /**
     * The ids of the work under a unique name. A different set after a call means the call queued
     * fresh work under that name.
     */
    private fun queued(name: String) =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().map { it.id }.toSet()

    @Test fun `setSession stores the session encrypted, then redraws and refreshes as the change asks`() {
        val app = RoleWidgetHost.startApp()
        RoleWidgetHost.placeWidget(300f, 180f)
        assertTrue(RoleWidgetHost.callPlugin(app, "setSession", page()).getBoolean("success"))
        assertEquals(session(), WidgetStore.session(context))
        // The raw preferences are searched for the token in plain text.
        assertFalse(TOKEN in context.getSharedPreferences("role_widgets", 0).all.toString())
        var render = queued("role-widget-render")
        var refresh = queued("role-widget-refresh")
        assertEquals(1, render.size)
        assertEquals(1, refresh.size)
        // Each call in turn: the same session, a new token, a new locale.
        for ((options, redraws, refreshes) in listOf(
            Triple(page(), false, false), Triple(page("new-token"), false, true), Triple(page("new-token", "zh"), true, true),
        )) {
            // Repeating the session queues nothing, a new token queues only a refresh, and a new
            // locale queues both a redraw and a refresh.
            assertTrue(RoleWidgetHost.callPlugin(app, "setSession", options).getBoolean("success"))
            assertEquals(redraws, queued("role-widget-render") != render)
            assertEquals(refreshes, queued("role-widget-refresh") != refresh)
            // Each step compares against the sets left by the step before, not by the first call.
            render = queued("role-widget-render")
            refresh = queued("role-widget-refresh")
        }
    }

    @Test fun `invalid input is rejected and changes nothing`() {
        // The fr locale is refused, so the page gets success false with this message and no
        // session is stored.
        val answer = RoleWidgetHost.callPlugin(RoleWidgetHost.startApp(), "setSession", page(locale = "fr"))
        assertFalse(answer.getBoolean("success"))
        assertEquals("Invalid widget session", answer.getJSONObject("error").getString("message"))
        assertNull(WidgetStore.session(context))
    }

    @Test fun `clearSession removes session, roles and snapshots, and redraws`() {
        val id = placedWidget(session())
        RoleWidgetHost.widgetShowing(id, "Mira")
        // Called with no options; afterwards the widget must redraw with the open-the-app message.
        assertTrue(RoleWidgetHost.callPlugin(RoleWidgetHost.startApp(), "clearSession").getBoolean("success"))
        assertNull(WidgetStore.session(context))
        assertNull(WidgetStore.role(context, id))
        assertNull(WidgetStore.snapshot(context, "r-101"))
        RoleWidgetHost.widgetShowing(id, context.getString(R.string.widget_open_to_refresh))
    }

    @Test fun `each return to the foreground schedules the refresh while widgets are placed`() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Starting the app with no widget placed leaves none of the app's work queued.
        assertTrue(RoleWidgetHost.appWork(WorkInfo.State.ENQUEUED).isEmpty())
        RoleWidgetHost.placeWidget(300f, 180f)
        // Cancelling what placing the widget queued means any queued work seen afterwards comes
        // from the resume.
        WorkManager.getInstance(context).cancelAllWork().result.get()
        // Pausing then resuming runs onResume, which calls RoleWidgetUpdates.onAppForeground.
        app.pause().resume()
        for (name in listOf("role-widget-periodic", "role-widget-refresh")) {
            assertEquals(WorkInfo.State.ENQUEUED, uniqueWork(name).state)
        }
    }
}
