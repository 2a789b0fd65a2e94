/*
 * Pairs a JSON payload with its syncedAt timestamp as one value.
 */
package com.zenlemex.tcw

import org.json.JSONObject

data class WidgetSnapshot(
    val payload: JSONObject,
    val syncedAt: Long,
)
