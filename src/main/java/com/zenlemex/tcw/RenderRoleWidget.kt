/*
 * Builds the tap and configure intents for one widget, then shows either a filled role card or a
 * message card. The snapshot payload's state picks the layout: "ok" shows the card, each other
 * known state maps to a message, and a missing state falls back on whether a language and a role
 * are set. Text is resolved in a context localized to the stored language when there is one.
 */
package com.zenlemex.tcw

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.core.net.toUri
import java.util.Locale

@Composable
internal fun RenderRoleWidget(context: Context, widgetId: Int, presentation: WidgetPresentation) {
    val (language, role, snapshot) = presentation
    // A copy of the configuration is changed, so the shared resources keep their own locale; with
    // no language the widget context is used as is.
    val localContext = language?.let { tag ->
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(tag))
        context.createConfigurationContext(configuration) ?: context
    } ?: context
    val state = snapshot?.payload?.getString("state")
    // Only relative in-app world paths are accepted as deep link targets.
    val path = snapshot?.payload
        ?.optString("landing_path")
        ?.takeIf { value ->
            value.startsWith("/world/") && "//" !in value && "://" !in value
        }
    val openIntent = Intent(context, MainActivity::class.java).apply {
        if (path != null) {
            action = Intent.ACTION_VIEW
            data = Uri.Builder()
                .scheme("zenlemex")
                .authority("open")
                .appendQueryParameter("path", path)
                .build()
        }
    }
    val configureIntent = Intent(context, WidgetConfigurationActivity::class.java).apply {
        action = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
        // The per-widget data URI keeps configure intents for different widget ids from comparing
        // equal.
        data = "zenlemex-widget://configure/$widgetId".toUri()
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
    }
    if (state == "ok") {
        // State "ok" was read from the snapshot, so it is non-null here.
        ReadyRoleWidget(localContext, requireNotNull(snapshot), openIntent, configureIntent)
    } else {
        val message = when (state) {
            "signed_out" -> R.string.widget_open_to_refresh
            "no_role" -> R.string.widget_choose_again
            "not_ready" -> R.string.widget_waiting
            "role_unavailable" -> R.string.widget_choose_again
            null -> when {
                language == null -> R.string.widget_open_to_refresh
                role == null -> R.string.widget_choose
                else -> R.string.widget_waiting
            }
            else -> error("Unknown widget snapshot state: $state")
        }
        EmptyRoleWidget(
            localContext,
            message,
            if (message == R.string.widget_choose || message == R.string.widget_choose_again) {
                configureIntent
            } else {
                openIntent
            },
            configureIntent
        )
    }
}
