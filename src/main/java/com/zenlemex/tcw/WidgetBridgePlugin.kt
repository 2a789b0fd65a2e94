/*
 * Capacitor plugin through which the web layer hands the widget its login session or clears it.
 * setSession validates the fields and stores them. It then picks follow-up work from the kind of
 * change WidgetStore reports.
 */
package com.zenlemex.tcw

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "WidgetBridge")
class WidgetBridgePlugin : Plugin() {
    @PluginMethod
    fun setSession(call: PluginCall) {
        val token = call.getString("accessToken")
        val origin = call.getString("apiOrigin")
        val locale = call.getString("locale")
        val userId = call.getInt("userId")
        // Only the en and zh locales are accepted. A blank token, a missing origin or a missing
        // user id also rejects the call.
        if (
            token.isNullOrBlank() ||
            origin == null ||
            locale !in listOf("en", "zh") ||
            userId == null
        ) {
            call.reject("Invalid widget session")
            return
        }
        try {
            when (
                WidgetStore.setSession(
                    context,
                    WidgetSession(token, origin, requireNotNull(locale), userId),
                )
            ) {
                WidgetSessionChange.UNCHANGED -> Unit
                WidgetSessionChange.TOKEN_CHANGED -> {
                    RoleWidgetUpdates.refreshAfterChange(context)
                }
                // The widgets are redrawn from stored data first, and then a fetch for the new
                // scope is queued. Each step returns at once if no widget is placed.
                WidgetSessionChange.SCOPE_CHANGED -> {
                    RoleWidgetUpdates.renderSoon(context)
                    RoleWidgetUpdates.refreshAfterChange(context)
                }
            }
            call.resolve()
        } catch (e: Exception) {
            call.reject("Could not store widget session", e)
        }
    }

    @PluginMethod
    fun clearSession(call: PluginCall) {
        try {
            WidgetStore.clearSession(context)
            // Only a redraw is queued, since refresh and retry treat a missing session as nothing
            // to do.
            RoleWidgetUpdates.renderSoon(context)
            call.resolve()
        } catch (e: Exception) {
            call.reject("Could not clear widget session", e)
        }
    }
}
