/*
 * Enumerates three kinds of session change: none, token only, or scope.
 */
package com.zenlemex.tcw

internal enum class WidgetSessionChange {
    UNCHANGED,
    TOKEN_CHANGED,
    SCOPE_CHANGED,
}
