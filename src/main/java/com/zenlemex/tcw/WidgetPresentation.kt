/*
 * Groups an optional locale, role id and snapshot into one comparable value.
 */
package com.zenlemex.tcw

internal data class WidgetPresentation(
    val locale: String?,
    val roleId: String?,
    val snapshot: WidgetSnapshot?,
)
