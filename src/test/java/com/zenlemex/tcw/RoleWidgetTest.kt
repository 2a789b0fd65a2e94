/*
 * Drives placed widgets through the host and checks what RenderRoleWidget draws. The cases are the
 * ready card at two widths, the localized sync label and its dated form, the message and tap
 * target for each missing piece or snapshot state, and which landing paths become deep links. Each
 * test places widgets with HostTest's helpers, then polls RoleWidgetHost.widgetShowing until the
 * expected text appears. A text that never shows therefore fails by timeout inside widgetShowing,
 * not by an assertion here.
 */
package com.zenlemex.tcw

import android.appwidget.AppWidgetManager
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RoleWidgetTest : HostTest() {
    /**
     * 250dp and 249dp sit on either side of the width at which the card gains its second column.
     * Both widgets share one session and role, so only the width differs.
     */
    @Test fun `an ok snapshot shows the role's card, two columns from 250dp`() {
        val session = session()
        val medium = RoleWidgetHost.widgetShowing(placedWidget(session, widthDp = 250f), "Mira")
        val small = RoleWidgetHost.widgetShowing(placedWidget(session, widthDp = 249f), "Mira")
        // Metrics keep one decimal rounded half up; money is grouped.
        val card = listOf("Tending the orchard before the rain comes in", "$1,234.6", "72.3", "58", "81.5")
        // Only the wider widget also shows the day-and-time line and the summary; the next two
        // checks confirm the shared card reaches both and the summary stays out of the narrow one.
        assertTrue(RoleWidgetHost.texts(medium).containsAll(card + listOf("Day 12 · 07:40", "Picked 14 apples and sold half at the market")))
        assertTrue(RoleWidgetHost.texts(small).containsAll(card))
        assertFalse("Picked 14 apples and sold half at the market" in RoleWidgetHost.texts(small))
    }

    @Test fun `the card follows the session's language, and an older sync shows its date`() {
        val session = session("zh")
        val id = placedWidget(session, widthDp = 200f)
        val today = RoleWidgetHost.texts(RoleWidgetHost.widgetShowing(id, "心情"))
        // A snapshot saved just now shows only hours and minutes after the label.
        assertTrue(today.any { Regex("同步于 \\d\\d:\\d\\d").matches(it) })
        val payload = WidgetStore.snapshot(context, "r-101")!!.payload
        // Backdates syncedAt by two days (2 × 86,400,000 ms) by rewriting the stored entry
        // directly rather than through saveSnapshot. commit makes the write land before the widget
        // is polled, and the label must then switch to month/day plus time.
        val twoDaysAgo = System.currentTimeMillis() - 2 * 86_400_000L
        context.getSharedPreferences("role_widgets", 0).edit().putString(
            "snapshot:r-101", JSONObject().put("payload", payload).put("syncedAt", twoDaysAgo).toString(),
        ).commit()
        RoleWidgetHost.widgetShowing(id, "同步于 " + SimpleDateFormat("M/d HH:mm").format(Date(twoDaysAgo)))
    }

    @Test fun `without a card the widget shows why, and its tap goes where that asks`() {
        val app = MainActivity::class.java.name
        val configure = WidgetConfigurationActivity::class.java.name
        val id = RoleWidgetHost.placeWidget(300f, 180f)
        // Reads the message in the test's locale, finds it on the redrawn widget and taps it; the
        // started intent's component names the activity the tap leads to.
        fun shows(message: Int, target: String) {
            val text = context.getString(message)
            assertEquals(target, tap(RoleWidgetHost.widgetShowing(id, text), text).component!!.className)
        }
        // With no session stored the widget asks to open the app; setting a session without a role
        // then asks to choose one, and selecting a role with no snapshot yet shows the waiting
        // message.
        shows(R.string.widget_open_to_refresh, app)
        val session = session()
        WidgetStore.setSession(context, session)
        shows(R.string.widget_choose, configure)
        WidgetStore.selectRole(context, id, "r-101", session)
        shows(R.string.widget_waiting, app)
        // Messages that ask to choose a role send the tap to configuration; every other message
        // opens the app.
        for ((state, message, target) in listOf(
            Triple("signed_out", R.string.widget_open_to_refresh, app),
            Triple("no_role", R.string.widget_choose_again, configure),
            Triple("role_unavailable", R.string.widget_choose_again, configure),
            Triple("not_ready", R.string.widget_waiting, app),
        )) {
            // Each saved state replaces the previous snapshot for r-101 under the same session, so
            // the widget redraws with the next message.
            WidgetStore.saveSnapshot(context, session, "r-101", JSONObject().put("state", state))
            shows(message, target)
        }
    }

    @Test fun `tapping the card opens its world path in the app, and the gear its configuration`() {
        val id = placedWidget(session())
        val view = RoleWidgetHost.widgetShowing(id, "Mira")
        val open = tap(view, "Mira")
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // The landing path from the test API's snapshot is carried unchanged as the path query
        // parameter of the open intent.
        assertEquals("/world/north-vale/roles/r-101", open.data!!.getQueryParameter("path"))
        // The gear's tap carries this widget's id, so configuration knows which widget it sets.
        val gear = tap(view, "\u2699")
        assertEquals(WidgetConfigurationActivity::class.java.name, gear.component!!.className)
        assertEquals(id, gear.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    @Test fun `only a world path without a host becomes a deep link`() {
        val session = session()
        val id = placedWidget(session)
        val payload = WidgetStore.snapshot(context, "r-101")!!.payload
        // Each path fails a different check: no /world/ prefix, a double slash, and a scheme
        // separator.
        for ((n, path) in listOf("/shop/1", "/world//evil.example", "/world/x://y").withIndex()) {
            // put changes payload in place, so each pass keeps the earlier changes. The new
            // role_name gives widgetShowing a fresh text to wait for, so the tap lands on the
            // redrawn card.
            WidgetStore.saveSnapshot(context, session, "r-101", payload.put("role_name", "Mira $n").put("landing_path", path))
            // With no accepted path the open intent carries no data, so the query read yields
            // null.
            assertNull(tap(RoleWidgetHost.widgetShowing(id, "Mira $n"), "Mira $n").data?.getQueryParameter("path"))
        }
    }
}
