/*
 * Stand-in for the community and update servers, which can't be had here: a small HTTPS server on
 * this machine's port 443, kept in memory. It serves the community API under /api/v1 (browser
 * sign-in with a device key, games and the game catalog search, packs, transfers, reactions,
 * comments, reports, library selections, a licence lease that it always refuses) and the update
 * feed with its APK. The JVM reaches it through the host names the app
 * names, which the test run's hosts file (jdk.net.hosts.file) points at this machine. The
 * subscription it reports is unpaid and it grants no voice lease, so the licence check refuses.
 * Only what the app calls is served.
 */
package stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject
import ru.synelia.community.CommunityApi

object CommunityServer {
    private class Failure(val code: Int, val detail: String) : Exception(detail)
    private class User(val id: String, val name: String)
    private class Device(val user: User, val key: java.security.PublicKey)

    private val flows = mutableMapOf<String, JSONObject>()
    private val approvals = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, Device>()
    // The catalog starts with the preset games, whose server ids the app takes as their catalog ids.
    private val games = mutableListOf(
        JSONObject().put("id", "gta6").put("title", "GTA VI").put("catalog_id", "gta6"),
        JSONObject().put("id", "gta5").put("title", "GTA V").put("catalog_id", "gta5"),
        JSONObject().put("id", "rdr2").put("title", "Red Dead Redemption 2").put("catalog_id", "rdr2"),
    )
    // The catalog the game picker searches, with ids in the catalog's Q-number form and no posters.
    private val catalog = listOf(
        Triple("Q1001", "Grand Theft Auto VI", "2026"),
        Triple("Q1002", "Grand Theft Auto V", "2013"),
        Triple("Q1003", "Red Dead Redemption 2", "2018"),
        Triple("Q1004", "The Witcher 3: Wild Hunt", "2015"),
        Triple("Q1005", "Cyberpunk 2077", "2020"),
    ).map { (id, title, year) -> JSONObject().put("id", id).put("title", title).put("year", year).put("poster", JSONObject.NULL) }
    private val packs = mutableListOf<JSONObject>()
    private val comments = mutableListOf<JSONObject>()
    private val transfers = mutableMapOf<String, JSONObject>()
    private val selections = mutableMapOf<String, JSONObject>()
    private val likes = mutableMapOf<String, MutableSet<String>>()
    private val favorites = mutableMapOf<String, MutableSet<String>>()
    private val reports = mutableListOf<JSONObject>()
    private var update: JSONObject? = null
    private var apk = ByteArray(0)
    private var started = false

    /** Starts the server once per JVM and makes this JVM's HTTPS clients trust its certificate. */
    @Synchronized fun start() {
        // Later calls return at once, so the certificate and the socket factory are set up only on
        // the first call in a JVM.
        if (started) return
        val folder = File(System.getProperty("java.io.tmpdir"), "synelia-stub-server").apply { mkdirs() }
        val store = File(folder, "server.p12")
        // keytool runs only when the store file is missing, so later runs reuse the certificate
        // from the temporary folder; waitFor lets keytool finish before the store is read.
        if (!store.exists()) ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
            "-alias", "server", "-dname", "CN=community.example", "-validity", "3650",
            "-ext", "san=dns:community.example,dns:app.example,dns:downloads.example,dns:localhost",
            "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "changeit",
        ).inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        // The trust store holds only this server's certificate, so once it is the default below,
        // HttpsURLConnection clients in this JVM accept this server and reject certificates of
        // other hosts.
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("server", keys.getCertificate("server")) }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(trusted) }.trustManagers, null)
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        try {
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(context)
                // Each request runs under the object's lock, the one the synchronized methods
                // take, so two requests never change the in-memory maps and lists at once.
                createContext("/") { exchange -> synchronized(this@CommunityServer) { serve(exchange) } }
                start()
            }
        } catch (_: BindException) {
            // Another sandbox of this JVM already serves the port.
        }
        started = true
    }

    /** Publishes an APK as the newest app update, as the release process would. */
    @Synchronized fun publishUpdate(version: String, versionCode: Long, bytes: ByteArray, notes: String) {
        apk = bytes
        update = JSONObject().put("available", true).put("version", version).put("version_code", versionCode)
            .put("size", bytes.size).put("notes", notes)
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
    }

    /**
     * A Failure keeps its own status; any other exception, such as a failed require or a missing
     * JSON field, becomes 400 with its message as detail.
     */
    private fun serve(exchange: HttpExchange) = try {
        val (code, body) = try {
            200 to route(exchange)
        } catch (failure: Failure) {
            failure.code to JSONObject().put("detail", failure.detail).toString().toByteArray()
        } catch (error: Exception) {
            400 to JSONObject().put("detail", error.message ?: "bad_request").toString().toByteArray()
        }
        // A body starting with '{' is sent as JSON; anything else, including the APK and an empty
        // body, goes out as octet-stream.
        exchange.responseHeaders.add("Content-Type", if (body.isNotEmpty() && body[0] == '{'.code.toByte()) "application/json" else "application/octet-stream")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    } finally {
        exchange.close()
    }

    private fun route(exchange: HttpExchange): ByteArray {
        val method = exchange.requestMethod
        val raw = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (raw == "/api/v1/updates/android/apk") return apk
        if (exchange.requestHeaders.getFirst("Host").orEmpty().startsWith("app.example")) {
            if (raw != "/api/v1/updates/android") throw Failure(404, "not_found")
            return (update ?: JSONObject().put("available", false)).toString().toByteArray()
        }
        if (raw == "/auth/approve") {
            // The browser page: the signed-in web user approves the code shown on the phone.
            approvals[query.getValue("user_code")] = User(UUID.randomUUID().toString(), query["name"] ?: "player")
            return JSONObject().put("approved", true).toString().toByteArray()
        }
        val path = raw.removePrefix("/api/v1").also { if (it == raw) throw Failure(404, "not_found") }
        val bytes = exchange.requestBody.readBytes()
        val body = if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes))
        val audience = exchange.requestHeaders.getFirst("X-Synelia-Audience").orEmpty()
        val parts = path.split('/').drop(1)
        return when {
            path == "/auth/synelia/device" && method == "POST" -> deviceFlow(body, audience)
            path == "/auth/synelia/device/token" && method == "POST" -> deviceToken(body)
            else -> {
                // Reading the catalog, packs and comments needs no account; everything else does.
                val device = signedIn(exchange, method, exchange.requestURI.rawQuery?.let { "$path?$it" } ?: path, bytes, audience)
                val reader = device?.user
                // Lazy, so a route that never reads user needs no session, and one that does fails
                // with 401 only when it reaches that read.
                val user by lazy { reader ?: throw Failure(401, "not_authenticated") }
                when {
                    // The licence server signs no lease here: it always refuses.
                    path == "/license/lease" -> throw Failure(403, "subscription_required")
                    path == "/auth/logout" -> { sessions.values.removeAll { it === device }; JSONObject() }
                    path == "/me" -> JSONObject().put("name", user.name)
                        .put("subscription", JSONObject().put("server_time", System.currentTimeMillis() / 1000).put("active", false))
                    path == "/catalog/games" -> JSONObject().put("items", JSONArray(catalog.filter {
                        it.getString("title").contains(query["q"].orEmpty(), ignoreCase = true)
                    }))
                    path == "/games" && method == "GET" -> JSONObject().put("items", JSONArray(games))
                    path == "/games" && method == "POST" -> games.firstOrNull {
                        body.optString("catalog_id").isNotBlank() && it.optString("catalog_id") == body.optString("catalog_id")
                    } ?: JSONObject().put("id", UUID.randomUUID().toString()).put("title", body.getString("title"))
                        .put("description", body.optString("description")).put("catalog_id", body.optString("catalog_id"))
                        .also { games += it }
                    path == "/transfers" && method == "POST" -> JSONObject().put("", UUID.randomUUID().toString())
                        .put("state", "running").put("kind", body.getString("kind")).put("user", user.id)
                        .also { transfers[it.getString("")] = it }
                    parts[0] == "transfers" && parts.getOrNull(2) == "finish" -> { transfers.remove(parts[1]); JSONObject() }
                    path == "/packs" && method == "GET" -> feed(query, reader)
                    path == "/packs" && method == "POST" -> publish(exchange, user, body, null)
                    parts[0] == "packs" -> {
                        val pack = packs.firstOrNull { it.getString("id") == parts.getOrNull(1) } ?: throw Failure(404, "pack_not_found")
                        when (parts.getOrNull(2)) {
                            null -> when (method) {
                                "PUT" -> publish(exchange, user, body, pack)
                                "DELETE" -> { author(pack, user); packs.remove(pack); JSONObject() }
                                else -> full(pack, reader)
                            }
                            "download" -> {
                                transfer(exchange, user, "download")
                                require(query["revision"]?.toInt() == pack.getInt("revision")) { "revision_changed" }
                                JSONObject().put("id", pack.getString("id")).put("title", pack.getString("title"))
                                    .put("author_name", pack.getString("author_name")).put("download_revision", pack.getInt("revision"))
                                    .put("manifest_json", pack.getString("manifest_json"))
                                    .put("sha256", CommunityApi.sha(pack.getString("manifest_json").toByteArray()))
                            }
                            "reaction" -> {
                                val id = pack.getString("id")
                                if (body.has("liked")) likes.getOrPut(id) { mutableSetOf() }.apply { if (body.getBoolean("liked")) add(user.id) else remove(user.id) }
                                if (body.has("favorite")) favorites.getOrPut(id) { mutableSetOf() }.apply { if (body.getBoolean("favorite")) add(user.id) else remove(user.id) }
                                full(pack, user).let { JSONObject().put("liked", it.getBoolean("liked")).put("likes", it.getInt("likes")).put("favorite", it.getBoolean("favorite")) }
                            }
                            "comments" -> if (method == "POST") {
                                val text = body.getString("body")
                                require(text.length in 1..1000) { "comment_length" }
                                JSONObject().put("id", UUID.randomUUID().toString()).put("pack_id", pack.getString("id"))
                                    .put("user", user.id).put("name", user.name).put("body", text).also { comments += it }
                            } else JSONObject().put("items", JSONArray(comments.filter { it.getString("pack_id") == pack.getString("id") }
                                .map { JSONObject(it.toString()).put("mine", it.getString("user") == reader?.id) }))
                            "reports" -> JSONObject().put("pack_id", pack.getString("id")).put("user", user.id).put("reason", body.getString("reason"))
                                .also { reports += it }
                            else -> throw Failure(404, "not_found")
                        }
                    }
                    parts[0] == "comments" && method == "DELETE" -> {
                        val comment = comments.firstOrNull { it.getString("id") == parts[1] } ?: throw Failure(404, "not_found")
                        if (comment.getString("user") != user.id) throw Failure(403, "forbidden")
                        comments.remove(comment); JSONObject()
                    }
                    parts[0] == "library" && method == "PUT" -> { selections["${user.id}/${parts[1]}"] = body; JSONObject() }
                    else -> throw Failure(404, "not_found")
                }
            }
        }.toString().toByteArray()
    }

    private fun deviceFlow(body: JSONObject, audience: String): JSONObject {
        val deviceCode = UUID.randomUUID().toString()
        val binding = CommunityApi.sha(listOf(deviceCode, body.getString("code_challenge"), audience, body.getString("installation")).joinToString(":").toByteArray())
        val flow = JSONObject().put("device_code", deviceCode).put("user_code", UUID.randomUUID().toString().take(8).uppercase())
            .put("interval", 3).put("expires_in", 600)
            .put("attestation_challenge", UUID.randomUUID().toString()).put("attestation_binding", binding)
        flow.put("verification_uri_complete", "https://community.example/auth/approve?user_code=${flow.getString("user_code")}")
        flows[deviceCode] = JSONObject(flow.toString()).put("code_challenge", body.getString("code_challenge"))
            .put("installation", body.getString("installation"))
        return flow
    }

    private fun deviceToken(body: JSONObject): JSONObject {
        val flow = flows[body.getString("device_code")] ?: throw Failure(400, "expired_token")
        val user = approvals[flow.getString("user_code")] ?: throw Failure(400, "authorization_pending")
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(body.getString("code_verifier").toByteArray()))
        // The verifier's SHA-256, base64url-encoded without padding, must equal the challenge
        // stored by deviceFlow.
        if (challenge != flow.getString("code_challenge") || body.optString("installation") != flow.getString("installation"))
            throw Failure(400, "invalid_grant")
        val proof = body.getJSONObject("proof")
        val encoded = Base64.getUrlDecoder().decode(proof.getString("public_key"))
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded))
        val message = "${flow.getString("attestation_challenge")}:${flow.getString("attestation_binding")}"
        if (!verify(key, message, proof.getString("signature"))) throw Failure(403, "attestation_challenge_mismatch")
        flows.remove(body.getString("device_code"))
        val token = UUID.randomUUID().toString()
        sessions[token] = Device(user, key)
        return JSONObject().put("access_token", token).put("refresh_token", UUID.randomUUID().toString())
            .put("user_id", user.id).put("device_id", CommunityApi.sha(encoded))
    }

    /** The bearer token names the session; the device's signature must cover this very request. */
    private fun signedIn(exchange: HttpExchange, method: String, path: String, body: ByteArray, audience: String): Device? {
        val headers = exchange.requestHeaders
        val token = headers.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val device = sessions[token] ?: throw Failure(401, "not_authenticated")
        val message = listOf(audience, method, path, CommunityApi.sha(body), CommunityApi.sha(token.toByteArray()),
            headers.getFirst("X-Synelia-Time"), headers.getFirst("X-Synelia-Nonce")).joinToString("\n")
        if (!verify(device.key, message, headers.getFirst("X-Synelia-Proof").orEmpty())) throw Failure(403, "device_verification_failed")
        return device
    }

    private fun verify(key: java.security.PublicKey, message: String, signature: String) = runCatching {
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(message.toByteArray()); verify(Base64.getUrlDecoder().decode(signature)) }
    }.getOrDefault(false)

    private fun transfer(exchange: HttpExchange, user: User, kind: String) {
        val ticket = transfers[exchange.requestHeaders.getFirst("X-Synelia-Transfer")]
        if (ticket == null || ticket.getString("user") != user.id || ticket.getString("kind") != kind) throw Failure(409, "transfer_ticket_required")
    }

    private fun author(pack: JSONObject, user: User) {
        if (pack.getString("author") != user.id) throw Failure(403, "forbidden")
    }

    private fun publish(exchange: HttpExchange, user: User, body: JSONObject, existing: JSONObject?): JSONObject {
        transfer(exchange, user, "upload")
        require(body.optBoolean("rights_confirmed")) { "rights_not_confirmed" }
        val title = body.getString("title").trim()
        require(title.length in 1..80) { "title_length" }
        val manifest = body.getJSONObject("manifest")
        require(games.any { it.getString("id") == manifest.getString("game_id") }) { "game_not_found" }
        val pack = existing?.also {
            author(it, user)
            if (body.getInt("expected_revision") != it.getInt("revision")) throw Failure(409, "revision_conflict")
        } ?: JSONObject().put("id", UUID.randomUUID().toString()).put("author", user.id).put("author_name", user.name)
            .put("revision", 0).put("created", System.nanoTime()).also { packs += it }
        // A new pack starts at revision 0, so its first publish stores 1; each accepted update
        // must send the stored revision and adds one.
        pack.put("title", title).put("description", body.optString("description")).put("game_id", manifest.getString("game_id"))
            .put("revision", pack.getInt("revision") + 1).put("manifest_json", manifest.toString())
        return full(pack, user)
    }

    private fun summary(pack: JSONObject): JSONObject {
        val manifest = JSONObject(pack.getString("manifest_json"))
        val id = pack.getString("id")
        return JSONObject().put("id", id).put("title", pack.getString("title")).put("author_name", pack.getString("author_name"))
            .put("description", pack.getString("description")).put("game_id", pack.getString("game_id"))
            .put("revision", pack.getInt("revision")).put("characters_count", manifest.getJSONArray("characters").length())
            .put("cover", manifest.optString("cover")).put("likes", likes[id].orEmpty().size)
            .put("users", selections.values.count { it.optString("pack_id") == id })
    }

    private fun full(pack: JSONObject, user: User?): JSONObject {
        val manifest = JSONObject(pack.getString("manifest_json"))
        val id = pack.getString("id")
        return summary(pack).put("download_revision", pack.getInt("revision")).put("mine", pack.getString("author") == user?.id)
            .put("liked", user?.id in likes[id].orEmpty()).put("favorite", user?.id in favorites[id].orEmpty())
            .put("preview", JSONObject().put("game_id", pack.getString("game_id"))
                .put("characters", manifest.getJSONArray("characters")).put("voices", manifest.getJSONArray("voices")))
    }

    private fun feed(query: Map<String, String>, user: User?): JSONObject {
        val offset = query["offset"]?.toInt() ?: 0
        val found = packs.filter { pack ->
            pack.getString("game_id") == query["game_id"] &&
                pack.getString("title").contains(query["q"].orEmpty(), ignoreCase = true) &&
                (query["mine"] != "true" || pack.getString("author") == user?.id) &&
                (query["favorite"] != "true" || user?.id in favorites[pack.getString("id")].orEmpty())
        }.map(::summary).let { if (query["sort"] == "new") it.reversed() else it.sortedByDescending { pack -> pack.getInt("likes") } }
        // Pages hold 20 items; with 45 matches, offset 20 gives next_offset 40, and offset 40
        // gives 5 items and a null next_offset.
        val page = found.drop(offset).take(20)
        return JSONObject().put("items", JSONArray(page))
            .put("next_offset", if (offset + page.size < found.size) offset + page.size else JSONObject.NULL)
    }
}
