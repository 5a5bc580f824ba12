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
    val log = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val routes = HashMap<String, (Req) -> Any>()
    private var started = false
    private var orders = 0
    /** The VIP card on the reader, until /startScan reads it. */
    private var card: String? = null
    /** Counts resets, so that a request of an earlier run reads no card. */
    private var generation = 0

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
        CameraSsh.start(System.getProperty("ssh.port", "2222").toInt())
    }

    /** A new order id of this machine. */
    fun nextOrderId(): String = "ORD" + data.getString("imei").takeLast(4) + (++orders)

    /** The user of this number; a new number becomes a new user. */
    @Synchronized
    fun user(mobile: String): JSONObject {
        val users = data.getJSONObject("users")
        if (!users.has(mobile)) users.put(mobile, JSONObject().put("new", true).put("wallet_balance", 0.0).put("post_paid_threshold", 0.0))
        return users.getJSONObject(mobile)
    }

    /** Sends a text message: here it is printed. */
    fun sms(mobile: String, text: String) = println("SMS to $mobile: $text")

    /** A card is held on the VIP card reader. */
    fun tapCard(number: String) = synchronized(this) {
        card = number
        (this as Object).notifyAll()
    }

    /** The card on the reader, waiting up to the given time for one (the lock is released meanwhile). */
    fun readCard(millis: Long): String? = synchronized(this) {
        val run = generation
        if (card == null) (this as Object).wait(millis)
        if (run != generation) null else card.also { card = null }
    }

    @Synchronized
    fun reset() {
        data = JSONObject(StandIn::class.java.getResource("/machine.json")!!.readText())
        log.clear()
        card = null
        generation++
        (this as Object).notifyAll()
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
        val handler = routes["$host:${uri.path}"] ?: routes["$host:${uri.path.substringBeforeLast("/")}/*"]
        val (code, answer) = try {
            if (handler == null) 404 to "not found" else synchronized(this) { 200 to handler(Req(uri.path, query, body)) }
        } catch (e: Exception) {
            e.printStackTrace()
            500 to (e.message ?: "error")
        }
        val text = answer.toString()
        val bytes = answer as? ByteArray ?: text.toByteArray()
        exchange.responseHeaders.add("Content-Type", when {
            answer is ByteArray -> "image/png"
            text.startsWith("{") || text.startsWith("[") -> "application/json"
            else -> "text/plain"
        })
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
