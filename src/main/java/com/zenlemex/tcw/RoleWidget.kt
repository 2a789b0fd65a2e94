/*
 * Glance widget that reads the stored presentation for its id and redraws whenever the store's
 * flow emits. The first read runs on the IO dispatcher before composition, so the first frame
 * already has data, and later emissions replace it.
 */
package com.zenlemex.tcw

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RoleWidget : GlanceAppWidget() {
    /**
     * Exact mode composes content for each exact size the host reports.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val widgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val initialPresentation = withContext(Dispatchers.IO) { WidgetStore.presentation(context, widgetId) }
        val presentationFlow = WidgetStore.observe(context, widgetId)
        provideContent {
            val presentation by presentationFlow.collectAsState(initialPresentation)
            RenderRoleWidget(context, widgetId, presentation)
        }
    }
}
