// Working replacement of the app's backend: a JDK HttpServer on 127.0.0.1:18480 (BuildConfig.API_BASE_URL).
package server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** How a route wraps its answer: the app reads three envelope forms. */
enum class Wrap { RESULT, ENVELOPE, SDK, PLAIN }

class Req(val ex: HttpExchange, val body: JsonObject, val query: Map<String, String>, val params: Map<String, String>) {
    private fun el(k: String): JsonElement? = body.get(k)?.takeUnless { it.isJsonNull }
    fun str(k: String): String? = params[k] ?: query[k] ?: el(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun long(k: String): Long? = str(k)?.toDoubleOrNull()?.toLong()
    fun int(k: String): Int? = long(k)?.toInt()
    val token: String?
        get() = (ex.requestHeaders.getFirst("token") ?: ex.requestHeaders.getFirst("Authorization")
            ?.removePrefix("Bearer ") ?: query["token"])?.trim()
    val user get() = Backend.store.user(token)
}

object Backend {
    const val PORT = 18480
    /** The server clock; tests may replace it to move across hours and days. */
    @Volatile var clock: () -> Long = System::currentTimeMillis
    @Volatile var store = Store { clock() }
        private set
    private var server: HttpServer? = null
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val routes = mutableListOf<Triple<String, Wrap, (Req) -> Any?>>()

    fun route(spec: String, wrap: Wrap, handler: (Req) -> Any?) { routes += Triple(spec, wrap, handler) }

    @Synchronized fun start() {
        if (server != null) return
        if (routes.isEmpty()) Routes.install()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
            start()
        }
    }

    @Synchronized fun stop() {
        server?.stop(0)
        server = null
    }

    /** Forgets every account, record and setting. */
    @Synchronized fun reset() { store = Store { clock() } }

    @JvmStatic fun main(args: Array<String>) {
        start()
        println("backend on http://127.0.0.1:$PORT/")
        Thread.currentThread().join()
    }

    private fun parseForm(s: String?) = s.orEmpty().split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun match(spec: String, method: String, path: String): Map<String, String>? {
        val (m, p) = spec.split(' ', limit = 2)
        if (m != method) return null
        val a = p.trim('/').split('/')
        val b = path.trim('/').split('/')
        if (a.size != b.size) return null
        val params = mutableMapOf<String, String>()
        for (i in a.indices) when {
            a[i].startsWith("{") -> params[a[i].trim('{', '}')] = URLDecoder.decode(b[i], "UTF-8")
            a[i] != b[i] -> return null
        }
        return params
    }

    private fun handle(ex: HttpExchange) {
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrElse {
            JsonObject().apply { parseForm(raw).forEach { (k, v) -> addProperty(k, v) } }
        }
        val path = ex.requestURI.path
        var status = 200
        val out: Any? = synchronized(this) {
            val hit = routes.firstNotNullOfOrNull { r -> match(r.first, ex.requestMethod, path)?.let { r to it } }
            if (hit == null) {
                status = 404
                mapOf("code" to 404, "message" to "no route ${ex.requestMethod} $path")
            } else {
                val (r, params) = hit
                val req = Req(ex, body, parseForm(ex.requestURI.rawQuery), params)
                try {
                    val data = r.third(req)
                    when (r.second) {
                        Wrap.RESULT -> mapOf("code" to 0, "message" to "ok", "result" to data)
                        Wrap.ENVELOPE -> mapOf("isSuccess" to true, "code" to 0, "data" to data)
                        Wrap.SDK -> mapOf("code" to 0, "msg" to "ok", "data" to data)
                        Wrap.PLAIN -> data
                    }
                } catch (x: Exception) {
                    val e = x as? ApiFail ?: ApiFail("E500", x.toString(), 500)
                    val err = mapOf("status" to e.status, "code" to e.code, "message" to e.message)
                    when (r.second) {
                        Wrap.RESULT -> mapOf("code" to e.status, "message" to e.message, "error" to err)
                        Wrap.ENVELOPE -> mapOf("isSuccess" to false, "code" to e.status, "message" to e.message, "error" to err)
                        Wrap.SDK -> mapOf("code" to e.status, "msg" to e.message, "errCode" to e.code, "forced" to e.forced)
                        Wrap.PLAIN -> { status = e.status; err }
                    }
                }
            }
        }
        val bytes = (if (out is String) out else gson.toJson(out)).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
