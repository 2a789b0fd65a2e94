/*
 * Gathers the display strings, portrait and change list that a ready role card shows.
 */
package com.zenlemex.tcw

import androidx.glance.ImageProvider

internal data class RoleCardContent(
    val name: String,
    val headline: String,
    val place: String?,
    val clock: String?,
    val updated: String,
    val portrait: ImageProvider,
    val cash: String,
    val mood: String,
    val stamina: String,
    val satiety: String,
    val changes: List<Change>
)
