/*
 * Opens WidgetConfigurationActivity through RoleWidgetHost.configure, which returns the activity
 * and its first shown dialog, or null when the activity finishes at once. The tests walk each
 * path: picking a role from the list, a missing or refused session, a failed or empty role load,
 * and a widget id bound to another provider. The result code on the activity tells the launcher
 * whether placing the widget goes ahead.
 */
package com.zenlemex.tcw

import android.app.Activity
import android.app.Dialog
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WidgetConfigurationActivityTest : HostTest() {
    /**
     * The text of the dialog's standard message view; it fails if the dialog or that view is
     * absent.
     */
    private fun message(dialog: Dialog?) = dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test fun `the picked role is stored, refreshed and shown, and the widget is placed`() {
        WidgetStore.setSession(context, session())
        val id = RoleWidgetHost.placeWidget(300f, 180f)
        val (activity, dialog) = RoleWidgetHost.configure(id)
        val list = (dialog as AlertDialog).listView
        assertEquals(listOf("Mira · North Vale", "Tobin"), (0 until list.count).map { list.getItemAtPosition(it).toString() })
        // Position 1 is r-102. Clicking it stores the role, finishes with RESULT_OK and queues the
        // refresh, and running that work brings the role's card onto the widget.
        list.performItemClick(null, 1, 0)
        assertEquals("r-102", WidgetStore.role(context, id))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("role-widget-refresh").state)
        RoleWidgetHost.runQueuedWork()
        RoleWidgetHost.widgetShowing(id, "Waiting for the ferry")
    }

    @Test fun `without a session, or with an expired one, it asks to open the app`() {
        val id = RoleWidgetHost.placeWidget(300f, 180f)
        // A missing session and one whose token differs from TOKEN must both lead to the same
        // open-the-app message.
        for (stored in listOf(null, session(token = "expired"))) {
            stored?.let { WidgetStore.setSession(context, it) }
            val (activity, dialog) = RoleWidgetHost.configure(id)
            assertEquals(context.getString(R.string.widget_open_to_refresh), message(dialog))
            (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The button's click is handled through the main looper, so it is idled before the
            // started activity is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
    }

    @Test fun `a failed load and an empty list each show their message`() {
        val id = RoleWidgetHost.placeWidget(300f, 180f)
        // A 503 and an empty JSON array each lead to their own message.
        for ((origin, text) in listOf(answering(503) to R.string.widget_load_error, answering(200, "[]") to R.string.widget_no_roles)) {
            WidgetStore.setSession(context, session(origin = origin))
            assertEquals(context.getString(text), message(RoleWidgetHost.configure(id).second))
        }
    }

    @Test fun `another app's widget id finishes at once`() {
        WidgetStore.setSession(context, session())
        // Id 9 is bound to another package's provider, so the activity finishes before showing any
        // dialog and reports RESULT_CANCELED.
        shadowOf(android.appwidget.AppWidgetManager.getInstance(context)).addBoundWidget(
            9, AppWidgetProviderInfo().apply { provider = ComponentName("other.app", "other.app.Widget") },
        )
        val (activity, dialog) = RoleWidgetHost.configure(9)
        assertTrue(activity.isFinishing)
        assertNull(dialog)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
