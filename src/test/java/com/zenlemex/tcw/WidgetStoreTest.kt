/*
 * Calls WidgetStore directly to check what each kind of session change keeps and drops, which
 * writes are refused, and when a role's snapshot is removed. The widget ids are plain numbers,
 * never placed through the host. A fresh JSON payload from the payload getter is used for each
 * save.
 */
package com.zenlemex.tcw

import com.zenlemex.tcw.WidgetSessionChange.SCOPE_CHANGED
import com.zenlemex.tcw.WidgetSessionChange.TOKEN_CHANGED
import com.zenlemex.tcw.WidgetSessionChange.UNCHANGED
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WidgetStoreTest : HostTest() {
    private val payload get() = JSONObject().put("state", "not_ready")

    @Test fun `a new token keeps roles and snapshots, a new locale drops snapshots, another account both`() {
        val first = session()
        // Storing the first session counts as SCOPE_CHANGED, and repeating it counts as UNCHANGED.
        assertEquals(SCOPE_CHANGED, WidgetStore.setSession(context, first))
        assertEquals(UNCHANGED, WidgetStore.setSession(context, first))
        WidgetStore.selectRole(context, 1, "r-101", first)
        WidgetStore.saveSnapshot(context, first, "r-101", payload)
        // Only the token differs here, so the role and snapshot saved under the first session
        // stay.
        assertEquals(TOKEN_CHANGED, WidgetStore.setSession(context, session(token = "t2")))
        assertNotNull(WidgetStore.snapshot(context, "r-101"))
        val chinese = session(token = "t2", locale = "zh")
        assertEquals(SCOPE_CHANGED, WidgetStore.setSession(context, chinese))
        assertNull(WidgetStore.snapshot(context, "r-101"))
        assertEquals("r-101", WidgetStore.role(context, 1))
        WidgetStore.saveSnapshot(context, chinese, "r-101", payload)
        // A different userId drops the widget's role as well as the snapshot.
        assertEquals(SCOPE_CHANGED, WidgetStore.setSession(context, session(token = "t2", locale = "zh", userId = 8)))
        assertNull(WidgetStore.role(context, 1))
        assertNull(WidgetStore.snapshot(context, "r-101"))
    }

    @Test fun `writes under another session, or for a role no widget shows, are refused`() {
        val session = session()
        WidgetStore.setSession(context, session)
        // selectRole refuses a session other than the stored one. saveSnapshot refuses an older
        // token and a role that no widget shows.
        assertFalse(WidgetStore.selectRole(context, 1, "r-101", session(userId = 8)))
        assertTrue(WidgetStore.selectRole(context, 1, "r-101", session))
        assertFalse(WidgetStore.saveSnapshot(context, session(token = "older"), "r-101", payload))
        assertFalse(WidgetStore.saveSnapshot(context, session, "r-102", payload))
        assertTrue(WidgetStore.saveSnapshot(context, session, "r-101", payload))
    }

    @Test fun `a role's snapshot stays while another widget still shows that role`() {
        val session = session()
        WidgetStore.setSession(context, session)
        WidgetStore.selectRole(context, 1, "r-101", session)
        WidgetStore.selectRole(context, 2, "r-101", session)
        WidgetStore.saveSnapshot(context, session, "r-101", payload)
        // Widget 1 moves to r-102, but widget 2 still shows r-101. Its snapshot therefore stays
        // until widget 2 is removed.
        WidgetStore.selectRole(context, 1, "r-102", session)
        assertNotNull(WidgetStore.snapshot(context, "r-101"))
        WidgetStore.remove(context, 2)
        assertNull(WidgetStore.role(context, 2))
        assertNull(WidgetStore.snapshot(context, "r-101"))
    }
}
