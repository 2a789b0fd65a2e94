package com.zenlemex.tcw

import java.io.IOException

/** Carries whether the failed HTTP status is worth retrying and the server's retry hint. */
class WidgetHttpException(
    status: Int,
    val retryAfterMillis: Long?,
) : IOException("Widget API returned HTTP $status") {
    /**
     * Timeout (408), rate limit (429) and any 5xx are retryable; 404, for example, is not.
     */
    val retryable = status == 408 || status == 429 || status in 500..599
}
