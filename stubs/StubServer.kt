/*
 * Stand-in for the app's content and sign-in server, which can't be reached from here. It serves
 * the paths of FlowerBaodianService and AuthService under /api/ on loopback, from content.json
 * beside this file, in the server's envelope {code, msg, data} (code 1 is success).
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

/**
 * Binds an OS-chosen loopback port at construction and loads the JSON, so baseUrl works before
 * start(). Each request overwrites lastHeaders, then is routed by path: articles filtered by
 * category and capped by size (default 20), calendar rows picked by module, region and 1-based
 * month, POST login accepting an 11-digit phone starting with 1. Unmatched routes get a bodiless
 * 404, and the exchange is always closed.
 */
class StubServer(dataFile: File = File("stubs/content.json")) {
    private val gson = Gson()
    private val content = gson.fromJson(dataFile.readText(), JsonObject::class.java)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Headers of the latest request, names in lower case. */
    @Volatile
    var lastHeaders: Map<String, String> = emptyMap()
        private set

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/"

    init {
        server.createContext("/api/") { exchange ->
            try {
                respond(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        lastHeaders = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
        val path = exchange.requestURI.path.removePrefix("/api/")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val articles = content.getAsJsonArray("articles").map { it.asJsonObject }
        val envelope: Any = when {
            path == "baodian/articles" -> ok(mapOf("items" to articles
                .filter { it["category"].asString == query["category"] }
                .take(query["size"]?.toIntOrNull() ?: 20)
                .map { mapOf("id" to it["id"].asInt, "title" to it["title"].asString, "coverUrl" to it["coverUrl"]?.asString) }))
            path.startsWith("baodian/articles/") ->
                articles.firstOrNull { it["id"].asString == path.substringAfterLast("/") }?.let { ok(it) }
                    ?: fail(404, "文章不存在")
            path == "baodian/calendar" -> {
                val month = query["month"]?.toIntOrNull() ?: 0
                val regions = content.getAsJsonObject("calendar").getAsJsonObject(query["module"].orEmpty())
                val row = regions?.getAsJsonArray(query["region"].orEmpty())?.takeIf { month in 1..it.size() }
                    ?.get(month - 1)?.asJsonArray
                ok(listOfNotNull(row?.let {
                    mapOf("month" to month, "region" to query["region"], "flower" to it[0].asString,
                        "sowing" to it[1].takeUnless { v -> v.isJsonNull }?.asString,
                        "planting" to it[2].takeUnless { v -> v.isJsonNull }?.asString)
                }))
            }
            path == "auth/login" && exchange.requestMethod == "POST" -> {
                val phone = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
                    ?.get("phone")?.asString.orEmpty()
                if (Regex("1\\d{10}").matches(phone)) ok(mapOf("token" to UUID.randomUUID().toString()))
                else fail(400, "手机号格式不正确")
            }
            else -> {
                exchange.sendResponseHeaders(404, -1)
                return
            }
        }
        val body = gson.toJson(envelope).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun ok(data: Any) = mapOf("code" to 1, "msg" to "ok", "data" to data)

    private fun fail(code: Int, msg: String) = mapOf("code" to code, "msg" to msg)
}
