/*
 * Stand-in for the game's HTTP API, which is not part of this project: serves the two widget
 * endpoints on 127.0.0.1 from the roles in stubs/widget-api.json, for one player whose bearer
 * token it is started with. Any other token gets 401.
 *   GET /api/widget/roles              the roles as role_id, role_name, world_name
 *   GET /api/widget/role-now?role_id=  state "ok" with that role's card and stubs/portrait.png as
 *                                      portrait_png, or state "role_unavailable" for another id
 */
package com.zenlemex.tcw.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class WidgetApiStub(
    private val token: String,
    port: Int = 0,
    data: File = File("stubs/widget-api.json"),
    portrait: File = File("stubs/portrait.png"),
) : AutoCloseable {
    private val roles = JSONObject(data.readText()).getJSONArray("roles")
    private val portraitPng = Base64.getEncoder().encodeToString(portrait.readBytes())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/api/widget/roles") { serve(it) { rolesList() } }
        createContext("/api/widget/role-now") { exchange ->
            serve(exchange) { roleNow(query(exchange)["role_id"]) }
        }
        start()
    }

    val origin = "http://127.0.0.1:${server.address.port}"

    private fun rolesList() = JSONArray().apply {
        roles.objects().forEach { role ->
            put(JSONObject().put("role_id", role.get("role_id")).put("role_name", role.get("role_name"))
                .put("world_name", role.get("world_name")))
        }
    }

    private fun roleNow(roleId: String?): JSONObject {
        val role = roles.objects().firstOrNull { it.getString("role_id") == roleId }
            ?: return JSONObject().put("state", "role_unavailable")
        return JSONObject(role, role.keys().asSequence().filter { it != "world_name" }.toList().toTypedArray())
            .put("state", "ok")
            .put("portrait_png", portraitPng)
    }

    private fun serve(exchange: HttpExchange, answer: () -> Any) = exchange.use {
        val (status, body) = when {
            it.requestMethod != "GET" -> 405 to ""
            it.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to ""
            else -> 200 to answer().toString()
        }
        val bytes = body.toByteArray()
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) it.responseBody.write(bytes)
    }

    private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    override fun close() = server.stop(0)
}
