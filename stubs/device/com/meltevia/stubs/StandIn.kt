// Stand-in for the devices and services the app talks to (not rebuilt here: the fridge's controller
// box on port 5000, its camera box on port 8100, and the backend hosts over HTTPS on 443, all on
// 127.0.0.1). Its answers are computed from the request and from its own state, which starts from
// machine.json; billing gateways always answer unpaid.
package com.meltevia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One request as a handler sees it. */
class Req(val path: String, val query: Map<String, String>, val body: String) {
    fun json(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
}

object StandIn {
    const val CONTROLLER = "controller"
    const val CAMERA = "camera"

    /** The machine's state; reset() reloads it from machine.json. */
    lateinit var data: JSONObject
    /** Every request served, as "<host>:<path>?<query>", newest last. */
    val log = java.util.Collections.synchronizedList(ArrayList<String>())
    private val routes = HashMap<String, (Req) -> Any>()
    private var started = false

    fun route(host: String, path: String, handler: (Req) -> Any) {
        routes["$host:$path"] = handler
    }

    @Synchronized
    fun start() {
        reset()
        if (started) return
        started = true
        Routes.install()
        serve(HttpServer.create(InetSocketAddress("127.0.0.1", 5000), 0), CONTROLLER)
        serve(HttpServer.create(InetSocketAddress("127.0.0.1", 8100), 0), CAMERA)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(tls())
        serve(https, null)
    }

    @Synchronized
    fun reset() {
        data = JSONObject(StandIn::class.java.getResource("/machine.json")!!.readText())
        log.clear()
    }

    private fun tls(): SSLContext {
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.tls.keystore")).use { store.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(store, "changeit".toCharArray())
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** host null: the backend, routed by the Host header. */
    private fun serve(server: HttpServer, host: String?) {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange -> handle(exchange, host ?: exchange.requestHeaders.getFirst("Host").substringBefore(":")) }
        server.start()
    }

    private fun handle(exchange: HttpExchange, host: String) {
        val uri = exchange.requestURI
        val query = (uri.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (host != CONTROLLER && host != CAMERA && data.optBoolean("backend_down")) {
            exchange.close()
            return
        }
        log.add("$host:${uri.path}" + (uri.rawQuery?.let { "?$it" } ?: ""))
        val handler = routes["$host:${uri.path}"]
        val (code, text) = try {
            if (handler == null) 404 to "not found" else synchronized(this) { 200 to handler(Req(uri.path, query, body)).toString() }
        } catch (e: Exception) {
            e.printStackTrace()
            500 to (e.message ?: "error")
        }
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (text.startsWith("{") || text.startsWith("[")) "application/json" else "text/plain")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
