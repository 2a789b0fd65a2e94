/*
 * Pairs a display time with its text for one listed change.
 */
package com.zenlemex.tcw

internal data class Change(
    val time: String,
    val text: String
)
