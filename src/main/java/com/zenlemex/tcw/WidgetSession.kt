/*
 * Holds a session's credentials; sameAccount ignores token and locale, comparing only origin and
 * userId.
 */
package com.zenlemex.tcw

internal data class WidgetSession(
    val token: String,
    val origin: String,
    val locale: String,
    val userId: Int,
) {
    fun sameAccount(other: WidgetSession): Boolean =
        origin == other.origin && userId == other.userId
}
