/*
 * Fetches widget data over HTTP with the session's bearer token and checks the JSON that comes
 * back. snapshot maps 401 and 403 to a synthetic signed_out payload and requires ok and not_ready
 * replies to name the requested role. It throws IllegalStateException when the role does not match
 * or the state is unknown.
 */
package com.zenlemex.tcw

import android.net.Uri
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

internal object WidgetApi {
    @Throws(IOException::class, JSONException::class)
    fun roles(session: WidgetSession): JSONArray =
        JSONArray(get(session, "/api/widget/roles"))

    @Throws(IOException::class, JSONException::class)
    fun snapshot(session: WidgetSession, roleId: String): JSONObject {
        val response = try {
            // Uri.encode escapes the role id so that it cannot alter the query string.
            JSONObject(get(session, "/api/widget/role-now?role_id=${Uri.encode(roleId)}"))
        } catch (_: WidgetSessionExpired) {
            return JSONObject().put("state", "signed_out")
        }
        return when (val state = response.getString("state")) {
            "ok", "not_ready" -> response.also {
                check(it.getString("role_id") == roleId) { "Widget response role mismatch" }
            }
            "no_role", "role_unavailable" -> response
            else -> error("Unknown widget response state: $state")
        }
    }

    @Throws(IOException::class)
    private fun get(session: WidgetSession, path: String): String {
        val connection = URL("${session.origin}$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            // Redirects are not followed, so any 3xx reply becomes a WidgetHttpException.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer ${session.token}")
            connection.setRequestProperty("Accept", "application/json")
            when (val status = connection.responseCode) {
                200 -> return connection.inputStream.bufferedReader().use { it.readText() }
                401, 403 -> throw WidgetSessionExpired()
                else -> throw WidgetHttpException(status, retryAfterMillis(connection))
            }
        } finally {
            // Runs on every path, including after the body has been read.
            connection.disconnect()
        }
    }

    private fun retryAfterMillis(connection: HttpURLConnection): Long? {
        val raw = connection.getHeaderField("Retry-After")?.trim().orEmpty()
        if (raw.isEmpty()) return null
        if (raw.all { it in '0'..'9' }) {
            // A value of digits only means delta-seconds, so "90" gives 90000 ms. A number too
            // long for a Long saturates to Long.MAX_VALUE.
            return TimeUnit.SECONDS.toMillis(raw.toLongOrNull() ?: Long.MAX_VALUE)
        }
        val retryAt = connection.getHeaderFieldDate("Retry-After", -1)
        if (retryAt < 0) return null
        // The HTTP date is measured against the server's Date header, falling back to the device
        // clock, and a time already past clamps to 0.
        val issuedAt = connection.getHeaderFieldDate("Date", System.currentTimeMillis())
        return (retryAt - issuedAt).coerceAtLeast(0)
    }
}
