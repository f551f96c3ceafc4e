/*
 * Every request enters through exchange, which reads the body as JSON (an empty body counts as
 * {}), splits the raw query into decoded pairs and passes both to handle, which runs under the
 * object's lock and picks a branch by method and path. A Failure is answered with its status and
 * error code, and any other exception with 400 bad_request. Only enroll and the two login calls
 * work without a bearer token: a client enrolls with a pairing token, asks for a login challenge
 * and signs it to get a session token. A grant takes three calls in order: prepare, a challenge on
 * the prepare's id, then approve, which removes the prepare so that it is approved only once.
 */
package host.supersite.prodaccess.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the control service, the /v1 HTTPS API that `Api` calls. The real service commands developer
 * machines and production servers, so it is not rebuilt: this one serves, over HTTPS on 127.0.0.1 and from memory,
 * only the calls that MainActivity makes. It issues one-time pairing tokens, keeps the enrolled public key and
 * verifies every signature with it, builds challenges from what is asked, and keeps prepares, grants and events.
 * Its servers and developer machines come from stubs/inventory.json; a developer machine takes what it is sent at
 * once. The certificate is stubs/localhost.p12, which the client trusts through javax.net.ssl.trustStore.
 */
class ControlService private constructor(private val server: HttpsServer) {
    private class Failure(val status: Int, val code: String) : Exception(code)
    private class Challenge(val id: String, val device: String, val payload: JSONObject, val bytes: ByteArray, val expires: Instant)

    private val inventory = JSONObject(File("stubs/inventory.json").readText())
    private val tokens = mutableSetOf<String>()
    private val devices = mutableMapOf<String, PublicKey>()
    private val sessions = mutableMapOf<String, String>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val prepares = mutableMapOf<String, JSONObject>()
    private val grants = mutableListOf<JSONObject>()
    private val events = mutableListOf<JSONObject>()
    private var ids = 0

    /** How long a challenge stays valid; a test may make it negative to hand out expired ones. */
    var challengeSeconds = 120L
    /** Lets a test forge what a challenge carries before it is handed out. */
    var tamper: (JSONObject) -> Unit = {}

    val url get() = "https://localhost:${server.address.port}"
    val keys: Map<String, PublicKey> get() = devices
    val held: List<JSONObject> get() = grants

    /** A new one-time pairing payload, as the admin machine shows it in its QR code. */
    fun pairing(): String = JSONObject().put("kind", "phone").put("url", url)
        .put("token", UUID.randomUUID().toString().also { synchronized(this) { tokens += it } }).toString()

    @Synchronized
    fun event(at: Instant, kind: String, serverId: String, grantId: String = "") {
        events += JSONObject().put("id", id("ev")).put("at", at.toString())
            .put("kind", kind).put("server_id", serverId).put("grant_id", grantId)
    }

    fun stop() = server.stop(0)

    /** Ids sort in the order they were given. */
    private fun id(kind: String) = "%s-%06d".format(kind, ++ids)

    @Synchronized
    private fun handle(method: String, path: String, query: Map<String, String>, auth: String?, body: JSONObject): Any {
        if (method == "POST" && path == "/v1/enroll") {
            if (!tokens.remove(body.getString("token"))) throw Failure(403, "invalid_pairing_token")
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("public_key"))))
            val id = id("phone")
            devices[id] = key
            return JSONObject().put("device_id", id)
        }
        if (method == "POST" && path == "/v1/mobile/login/challenge") {
            val device = body.getString("device_id")
            if (device !in devices) throw Failure(404, "unknown_device")
            return challenge(device, JSONObject().put("action", "login"))
        }
        if (method == "POST" && path == "/v1/mobile/login") {
            val challenge = verify(body, null, "login")
            return JSONObject().put("token", UUID.randomUUID().toString().also { sessions[it] = challenge.device })
        }
        val device = sessions[auth?.removePrefix("Bearer ")] ?: throw Failure(401, "unauthorized")
        return when {
            method == "GET" && path == "/v1/mobile/inventory" -> inventory
            method == "GET" && path == "/v1/mobile/grants" -> JSONArray(grants.onEach {
                // The developer machine takes a signed certificate as soon as it is there.
                if (it.getString("status") == "signed") it.put("status", "active")
            })
            method == "GET" && path == "/v1/mobile/events" -> {
                val start = Instant.parse(query.getValue("start"))
                val before = query["before"]?.let(Instant::parse)
                JSONArray(events.filter {
                    val at = Instant.parse(it.getString("at"))
                    (query["server_id"].isNullOrEmpty() || it.getString("server_id") == query["server_id"]) &&
                        (query["kind"].isNullOrEmpty() || it.getString("kind") == query["kind"]) && !at.isBefore(start) &&
                        (before == null || at < before || (at == before && it.getString("id") < query.getValue("before_id")))
                }.sortedWith(compareBy<JSONObject>({ Instant.parse(it.getString("at")) }, { it.getString("id") }).reversed()).take(100))
            }
            method == "POST" && path == "/v1/mobile/prepares" -> {
                val server = find("servers", body.getString("server_id"))
                find("developers", body.getString("developer_id"))
                if (!server.getBoolean("online")) throw Failure(409, "server_offline")
                // The developer machine makes its temporary key at once; only its fingerprint leaves the machine.
                val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val fingerprint = "SHA256:" + Base64.getEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(key))
                val prepare = JSONObject(body.toString()).put("id", id("prep")).put("status", "prepared")
                    .put("fingerprint", fingerprint)
                prepares[prepare.getString("id")] = prepare
                prepare
            }
            method == "GET" && path.startsWith("/v1/mobile/prepares/") ->
                prepares[path.substringAfterLast('/')] ?: throw Failure(404, "unknown_prepare")
            method == "POST" && path == "/v1/mobile/challenges" -> {
                val target = body.getString("target_id")
                val payload = when (body.getString("action")) {
                    "grant" -> (prepares[target] ?: throw Failure(404, "unknown_prepare")).let {
                        target(it).put("duration_minutes", it.getInt("duration_minutes"))
                            .put("public_key_fingerprint", it.getString("fingerprint"))
                    }
                    "revoke" -> grant(target).let { target(it).put("duration_minutes", 0).put("public_key_fingerprint", it.getString("fingerprint")) }
                    else -> throw Failure(400, "unknown_action")
                }
                challenge(device, payload.put("action", body.getString("action")).put("target_id", target))
            }
            method == "POST" && path == "/v1/mobile/approve" -> {
                val payload = verify(body, device, null).payload
                val now = Instant.now()
                val grant = if (payload.getString("action") == "grant") {
                    val prepare = prepares.remove(payload.getString("target_id")) ?: throw Failure(409, "already_approved")
                    val server = find("servers", prepare.getString("server_id"))
                    target(prepare).put("id", id("grant")).put("status", "signed")
                        .put("fingerprint", prepare.getString("fingerprint")).put("target_online", server.getBoolean("online"))
                        .put("expires_at", now.plusSeconds(prepare.getInt("duration_minutes") * 60L).toString())
                        .also { grants += it }
                } else {
                    grant(payload.getString("target_id")).put("status", "revoked")
                }
                event(now, "grants", grant.getString("server_id"), grant.getString("id"))
                grant
            }
            else -> throw Failure(404, "not_found")
        }
    }

    /** What a grant or a prepare targets, as both the challenge and the grant carry it. */
    private fun target(from: JSONObject): JSONObject {
        val server = find("servers", from.getString("server_id"))
        val developer = find("developers", from.getString("developer_id"))
        return JSONObject().put("server_id", server.getString("id")).put("server_name", server.getString("name"))
            .put("developer_id", developer.getString("id")).put("username", developer.getString("username"))
    }

    private fun grant(id: String) = grants.find { it.getString("id") == id } ?: throw Failure(404, "unknown_grant")

    private fun find(list: String, id: String): JSONObject {
        val items = inventory.getJSONArray(list)
        return (0 until items.length()).map { items.getJSONObject(it) }.find { it.getString("id") == id }
            ?: throw Failure(404, "unknown_$list")
    }

    private fun challenge(device: String, payload: JSONObject): JSONObject {
        payload.put("phone_id", device).put("nonce", UUID.randomUUID().toString())
        tamper(payload)
        val challenge = Challenge(id("ch"), device, payload, payload.toString().toByteArray(),
            Instant.now().plusSeconds(challengeSeconds))
        challenges[challenge.id] = challenge
        return JSONObject().put("id", challenge.id).put("expires_at", challenge.expires.toString())
            .put("payload", Base64.getEncoder().encodeToString(challenge.bytes))
    }

    /** Takes the challenge once and checks its signature, over the payload's bytes, with the phone's enrolled key. */
    private fun verify(body: JSONObject, device: String?, action: String?): Challenge {
        val challenge = challenges.remove(body.getString("challenge_id")) ?: throw Failure(404, "unknown_challenge")
        if (device != null && challenge.device != device || action != null && challenge.payload.getString("action") != action) {
            throw Failure(403, "wrong_challenge")
        }
        if (challenge.expires.isBefore(Instant.now())) throw Failure(403, "challenge_expired")
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(devices.getValue(challenge.device))
            update(challenge.bytes)
        }
        if (!signature.verify(Base64.getDecoder().decode(body.getString("signature")))) throw Failure(403, "bad_signature")
        return challenge
    }

    private fun exchange(exchange: HttpExchange) {
        val (status, answer) = try {
            val input = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            200 to handle(exchange.requestMethod, exchange.requestURI.path, query,
                exchange.requestHeaders.getFirst("Authorization"), JSONObject(input.ifEmpty { "{}" }))
        } catch (e: Failure) {
            e.status to JSONObject().put("error", e.code)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "bad_request")
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun start(): ControlService {
            val store = KeyStore.getInstance("PKCS12").apply { File("stubs/localhost.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
            val keys = KeyManagerFactory.getInstance("SunX509").apply { init(store, "changeit".toCharArray()) }
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.httpsConfigurator = HttpsConfigurator(tls)
            return ControlService(server).also { service ->
                server.createContext("/") { service.exchange(it) }
                server.start()
            }
        }
    }
}
