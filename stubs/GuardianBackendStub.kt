// Stand-in for the parent's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers the app's calls from what a parent would have set up, and keeps what it receives.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import org.json.JSONArray
import org.json.JSONObject

class GuardianBackendStub(private val parentPin: String, vararg pairingTokens: String) : AutoCloseable {
    private val unusedPairingTokens = Collections.synchronizedSet(pairingTokens.toMutableSet())
    private val deviceTokens = Collections.synchronizedMap(mutableMapOf<String, Long>())
    private val pinSalt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    // The parent's policy and update metadata (none: 404)
    @Volatile var policyVersion = 1
    @Volatile var blockedPackages = listOf<String>()
    @Volatile var blockMessage = ""
    @Volatile var meta: JSONObject? = null

    // What arrived, in order: every request, and what the accepted ones carried
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val enrolled: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val heartbeats: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val events: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val apps: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
            val (code, body) = try {
                answer(exchange)
            } catch (e: Exception) {
                400 to JSONObject().put("error", e.toString())
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun error(message: String) = JSONObject().put("error", message)

    private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path
        if (path == "/static/downloads/parent-monitor-meta.json") return meta?.let { 200 to it } ?: (404 to error("no metadata"))
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        if (path == "/api/guardian/enroll") {
            if (!unusedPairingTokens.remove(body.optString("pairing_token"))) return 403 to error("Invalid or used pairing token")
            val token = UUID.randomUUID().toString()
            val id = synchronized(deviceTokens) { (deviceTokens.size + 1L).also { deviceTokens[token] = it } }
            enrolled.add(body.put("guardian_device_id", id))
            return 200 to JSONObject().put("device_token", token).put("guardian_device_id", id)
        }
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || deviceTokens[auth.removePrefix("Bearer ")] == null) return 401 to error("Unauthorized")
        val ok = JSONObject().put("ok", true)
        return when (path) {
            "/api/guardian/heartbeat" -> 200 to JSONObject().put("policy", policy()).also { heartbeats.add(body) }
            "/api/guardian/events" -> 200 to ok.also { events.add(body) }
            "/api/guardian/apps" -> 200 to ok.also { apps.add(body) }
            "/api/guardian/verify-pin" -> 200 to JSONObject().put("valid", body.optString("pin") == parentPin)
            else -> 404 to error("Not found: $path")
        }
    }

    private fun policy(): JSONObject {
        val iterations = 10_000
        val spec = PBEKeySpec(parentPin.toCharArray(), pinSalt, iterations, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return JSONObject().put("version", policyVersion).put("blocked_packages", JSONArray(blockedPackages))
            .put("block_message", blockMessage).put("pin_iterations", iterations)
            .put("offline_pin_hash", Base64.getEncoder().encodeToString(hash))
            .put("offline_pin_salt", Base64.getEncoder().encodeToString(pinSalt))
    }
}
