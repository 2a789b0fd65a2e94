/*
 * Ties background work to the widget lifecycle. Placing the first widget starts scheduled
 * refreshes, and removing the last one cancels all pending refresh and retry work. Each deleted
 * widget id is passed to WidgetStore.remove.
 */
package com.zenlemex.tcw

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class RoleWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: RoleWidget = RoleWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        RoleWidgetUpdates.start(context)
    }

    override fun onDisabled(context: Context) {
        RoleWidgetUpdates.stop(context)
        super.onDisabled(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { WidgetStore.remove(context, it) }
        super.onDeleted(context, appWidgetIds)
    }
}
