package ru.synelia.community

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max

class CommunityApi(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("community", Context.MODE_PRIVATE)
    private val vault = CommunityVault(app)
    private val identity = DeviceIdentity(app)
    var endpoint: String
        get() = (prefs.getString("endpoint", DEFAULT) ?: "").let { if (it == LEGACY) DEFAULT else it }
        set(value) {
            require(validEndpoint(value)) { "Нужен HTTPS-адрес сервера без параметров" }
            if (value.trimEnd(*charArrayOf()) != endpoint) {
                clearSession()
                prefs.edit().putString("endpoint", value.trimEnd(*charArrayOf())).apply()
            }
        }
    val signedIn: Boolean get() = vault.read()?.has("access_token") == true && identity.alias != null
    val accountId: String get() = vault.read()?.optString("user_id").orEmpty()

    fun request(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true): JSONObject = synchronized(REQUEST_LOCK) {
        withSession(path, auth, canRefresh = true) { token ->
            raw(path, method, body, token, proofToken = token)
        }
    }

    internal class LiveAudio(private val link: HttpURLConnection, val input: InputStream, val credits: Int?) : Closeable {
        override fun close() = link.disconnect()
    }

    internal fun liveSpeech(
        body: JSONObject, prefetch: Boolean, opened: (HttpURLConnection) -> Unit,
    ): LiveAudio {
        val streamPath = "/live-voice/stream"
        // Prefetches and requests without a provider open the stream first and retry once after an auth failure.
        if (prefetch || body.optString("provider").isEmpty()) {
            val started = synchronized(REQUEST_LOCK) {
                withSession(streamPath, auth = true, canRefresh = true) { token ->
                    liveSpeechStart(streamPath, body, prefetch, token)
                }
            }
            try {
                return liveSpeechReceive(opened, started)
            } catch (error: CommunityError) {
                if (prefetch || error.code !in listOf(401, 403)) throw error
                return synchronized(REQUEST_LOCK) {
                    var refreshed = false
                    withSession(streamPath, auth = true, canRefresh = true) { token ->
                        if (refreshed) {
                            liveSpeechReceive(opened, liveSpeechStart(streamPath, body, prefetch, token))
                        } else {
                            refreshed = true
                            throw error
                        }
                    }
                }
            }
        }
        return synchronized(REQUEST_LOCK) {
            withSession(streamPath, auth = true, canRefresh = true) { token ->
                liveSpeechReceive(opened, liveSpeechStart(streamPath, body, prefetch, token))
            }
        }
    }

    private fun liveSpeechStart(
        path: String, body: JSONObject, prefetch: Boolean, token: String?,
    ) = connection(
        path, "POST", body, token, accept = "audio/pcm",
        audioReadTimeout = if (prefetch) 52_000 else 14_000,
    )

    private fun liveSpeechReceive(
        opened: (HttpURLConnection) -> Unit, connection: HttpURLConnection,
    ): LiveAudio {
        return try {
            opened(connection)
            // Non-OK responses are read with a small cap and raised as errors.
            if (connection.responseCode != 200) connection.useBytes(4_096)
            if (connection.contentType?.substringBefore(';') != "audio/pcm")
                throw IOException("Неподдерживаемый формат озвучки")
            LiveAudio(
                connection, connection.inputStream,
                connection.getHeaderField("X-Synelia-Voice-Credits")?.toIntOrNull(),
            )
        } catch (error: Exception) {
            connection.disconnect()
            throw error
        }
    }

    private fun <T> withSession(
        path: String, auth: Boolean, canRefresh: Boolean, send: (String?) -> T,
    ): T {
        val transfer = ACTIVE_TRANSFER.get()?.takeIf { it.cancelled() }
        if (transfer != null) throw CancellationException("Передача отменена")
        require(path.startsWith("/") && !path.startsWith("//") && !path.contains(".."))
        // Public requests never need, attach, or erase a private session.
        val session = if (auth) vault.read() else null
        if (session != null && identity.alias == null) {
            clearSession()
            throw CommunityError(401, "Войдите в аккаунт на этом телефоне заново")
        }
        try {
            if (
                session != null &&
                System.currentTimeMillis() - identity.attestedAt > 20L * 60L * 60_000L &&
                !path.startsWith("/device/") && !path.startsWith("/auth/")
            ) renewDevice(session)
            return send(session?.optString("access_token"))
        } catch (error: CommunityError) {
            if (error.message == "account_permanently_banned") {
                clearSession()
                throw error
            }
            if (
                error.code == 403 &&
                error.message == "device_attestation_required" &&
                session != null
            ) {
                renewDevice(session)
                return send(session.getString("access_token"))
            }
            if (
                error.code == 403 &&
                error.message == "device_request_proof_required" &&
                session != null &&
                canRefresh
            ) {
                // Send the request again with a fresh proof.
                return send(session.getString("access_token"))
            }
            if (error.code != 401 || session == null || path.startsWith("/auth/")) throw error
            if (!canRefresh) throw error
            val refreshed = try {
                raw(
                    "/auth/refresh", "POST",
                    JSONObject().put("refresh_token", session.getString("refresh_token")),
                    auth = null, proofToken = session.getString("refresh_token"),
                )
            } catch (refreshError: CommunityError) {
                if (refreshError.code in listOf(401, 403)) clearSession()
                throw refreshError
            }
            vault.save(refreshed)
            return withSession(path, auth, canRefresh = false, send = send)
        }
    }

    fun saveSession(value: JSONObject, keyAlias: String? = null) = synchronized(REQUEST_LOCK) {
        if (keyAlias != null && identity.id(keyAlias) != value.getString("device_id"))
            throw IllegalArgumentException("Сервер не подтвердил ключ этого телефона")
        if (keyAlias != null) identity.activate(keyAlias)
        vault.save(value)
        if (value.has("lease")) VoiceLicense.save(app, value.getString("lease"))
        else VoiceLicense.clear(app)
    }

    private fun clearSession() {
        vault.clear()
        identity.clear()
        VoiceLicense.clear(app)
    }

    fun logout() = synchronized(REQUEST_LOCK) {
        try {
            if (signedIn) request("/auth/logout", "POST", JSONObject())
        } finally {
            clearSession()
        }
    }

    private fun renewDevice(session: JSONObject) {
        val challenge = raw("/device/challenge", "POST", JSONObject(), session.getString("access_token"))
        val alias = identity.enroll(challenge.getString("challenge"), challenge.getString("binding"))
        val renewed = raw("/device/renew", "POST", JSONObject().put("proof", alias.proof), session.getString("access_token"))
        require(identity.id(alias.alias) == renewed.getString("device_id"))
        identity.activate(alias.alias)
        session.put("device_id", renewed.getString("device_id"))
        vault.save(session)
        if (renewed.has("lease")) VoiceLicense.save(app, renewed.getString("lease"))
        else VoiceLicense.clear(app)
    }

    fun pending(): JSONObject? = prefs.getString("pending", null)?.let(vault::decrypt)

    fun setPending(value: JSONObject?) {
        val oldAlias = pending()?.optString("key_alias")?.takeIf(String::isNotBlank)
        if (oldAlias != null && oldAlias != value?.optString("key_alias")) identity.discard(oldAlias)
        prefs.edit().apply {
            if (value == null) remove("pending")
            else putString("pending", vault.encrypt(value))
        }.apply()
    }

    fun image(hash: String): ByteArray {
        require(hash.matches(Regex("")))
        ACTIVE_TRANSFER.get()?.let { if (it.cancelled()) throw CancellationException("Передача отменена") }
        val directory = File(app.cacheDir, "community-images").apply { mkdirs() }
        val cached = File(directory, hash)
        if (cached.isFile) {
            val bytes = cached.readBytes()
            if (sha(bytes) == hash) {
                cached.setLastModified(System.currentTimeMillis())
                return bytes
            }
        }
        val bytes = try {
            imageRead(hash)
        } catch (error: CommunityError) {
            if (error.code != 401 || ACTIVE_TRANSFER.get() == null) throw error
            request("")
            imageRead(hash)
        }
        require(sha(bytes) == hash) { "" }
        cached.writeBytes(bytes)
        var size = directory.listFiles().orEmpty().sumOf { it.length() }
        directory.listFiles().orEmpty().sortedBy { it.lastModified() }.forEach { file ->
            if (size <= 32L * 1024 * 1024 || file == cached) return@forEach
            val length = file.length()
            if (file.delete()) size -= length
        }
        return bytes
    }

    private fun imageRead(hash: String): ByteArray {
        val token = if (ACTIVE_TRANSFER.get() == null) null else vault.read()?.optString("access_token")
        val connection = connection("/assets/$hash", "GET", null, token)
        return connection.useBytes(8 * 64 * 1024)
    }

    fun catalogPoster(qid: String): ByteArray {
        require(qid.matches(Regex("")))
        return connection("/catalog/posters/$qid", "GET", null, null).useBytes(180_000)
    }

    fun <T> withTransfer(
        kind: String,
        reference: String = "",
        requestId: String? = null,
        onRequestId: (String) -> Unit = {},
        onProgress: (String) -> Unit = {},
        cancelled: () -> Boolean = { false },
        resumePublished: ((JSONObject) -> T)? = null,
        block: () -> T,
    ): T {
        require(ACTIVE_TRANSFER.get() == null)
        val bucket = "transfer_${accountId}_${sha((kind + reference).toByteArray())}"
        var currentRequestId = requestId ?: prefs.getString(bucket, null) ?: UUID.randomUUID().toString()
        onRequestId(currentRequestId)
        if (requestId == null) prefs.edit().putString(bucket, currentRequestId).commit()
        val deadline = SystemClock.elapsedRealtime() + 30L * 60_000L
        var ticket: JSONObject? = null
        var success = false
        var failure: Throwable? = null
        try {
            while (true) {
                if (cancelled() || Thread.currentThread().isInterrupted)
                    throw CancellationException("Передача отменена")
                if (SystemClock.elapsedRealtime() > deadline) {
                    throw CommunityError(408, "Время ожидания очереди истекло. Черновик сохранён.")
                }
                val current = ticket ?: try {
                    request(
                        "/transfers", "POST",
                        JSONObject().put("kind", kind).put("reference", reference)
                            .put("request_id", currentRequestId),
                    ).also { ticket = it }
                } catch (error: CommunityError) {
                    if (error.code != 429) throw error
                    // The queue is busy: wait and ask again.
                    onProgress("Очередь занята · повторю запрос через 10 секунд")
                    Thread.sleep(10_000L)
                    continue
                }
                when (current.getString("state")) {
                    "running" -> {
                        ACTIVE_TRANSFER.set(TransferContext(current.getString(""), cancelled))
                        onProgress(if (kind == "upload") "Публикация · передаю набор" else "Загрузка · передаю набор")
                        if (cancelled()) throw CancellationException("Передача отменена")
                        val result = block()
                        success = true
                        return result
                    }
                    "completed" -> {
                        if (resumePublished != null && current.has("result")) {
                            success = true
                            return resumePublished(current.getJSONObject("result"))
                        }
                        // No published result: start over with a fresh request id.
                        currentRequestId = UUID.randomUUID().toString()
                        onRequestId(currentRequestId)
                        if (requestId == null) prefs.edit().putString(bucket, currentRequestId).commit()
                        ticket = null
                    }
                    "waiting" -> {
                        val wait = current.optInt("estimated_wait_seconds", 0)
                        val prefix = if (kind == "upload") "" else ""
                        onProgress(
                            "$prefix · в очереди ${current.getInt("position")} · " +
                            "занято ${current.getInt("active")}/${current.getInt("capacity")}" +
                            if (wait > 0) " · примерно ${max(1, wait / 60)}" else ""
                        )
                        Thread.sleep(current.optInt("poll_after", 3).coerceIn(3, 15) * 1000L)
                        ticket = request(
                            "/transfers/${current.getString("")}"
                        )
                    }
                    else -> {
                        // Unknown state: start over with a fresh request id.
                        currentRequestId = UUID.randomUUID().toString()
                        onRequestId(currentRequestId)
                        if (requestId == null) prefs.edit().putString(bucket, currentRequestId).commit()
                        ticket = null
                    }
                }
            }
        } catch (error: Throwable) {
            failure = error
            throw error
        } finally {
            ACTIVE_TRANSFER.remove()
            val effectiveCancelled = cancelled() || failure is CancellationException ||
                failure is InterruptedException
            val reason = when {
                effectiveCancelled -> "cancelled"
                failure is CommunityError -> if (failure.code >= 500) "server" else "client"
                failure is IOException -> "network"
                else -> "client"
            }
            val finishId = ticket?.optString("")?.takeIf { it.isNotBlank() }
            if (finishId != null) runCatching {
                request(
                    "/transfers/$finishId/finish", "POST", JSONObject()
                        .put("success", success).put("cancelled", effectiveCancelled)
                        .put("error", if (success) "" else reason)
                )
            }
            if (success && requestId == null) prefs.edit().remove(bucket).apply()
        }
    }

    private fun raw(
        path: String, method: String, body: JSONObject?, auth: String?,
        proofToken: String? = auth,
    ): JSONObject {
        val connection = connection(path, method, body, auth, proofToken)
        return JSONObject(String(connection.useBytes(850_000), Charsets.UTF_8))
    }

    private fun connection(
        path: String, method: String, body: JSONObject?, auth: String?,
        proofToken: String? = auth, accept: String = "application/json",
        audioReadTimeout: Int = 14_000,
    ): HttpURLConnection {
        require(validEndpoint(endpoint))
        val requestBody = body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val proofHeaders = (if (proofToken != null)
            identity.headers(endpoint, method, path, requestBody, proofToken) else null).orEmpty()
        val connection = URL("$endpoint$path").openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 18_000
        connection.instanceFollowRedirects = false
        connection.requestMethod = method
        connection.setRequestProperty("Accept", accept)
        if (accept == "audio/pcm") {
            connection.readTimeout = audioReadTimeout
            connection.useCaches = false
        }
        connection.setRequestProperty("X-Synelia-Audience", endpoint)
        if (!auth.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $auth")
        proofHeaders.forEach(connection::setRequestProperty)
        ACTIVE_TRANSFER.get()?.let { connection.setRequestProperty("X-Synelia-Transfer", it.id) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Audio requests send the body with a fixed length.
            if (accept == "audio/pcm") connection.setFixedLengthStreamingMode(requestBody.size)
            try {
                connection.outputStream.use { it.write(requestBody) }
            } catch (error: Exception) {
                connection.disconnect()
                throw error
            }
        }
        return connection
    }

    private fun HttpURLConnection.useBytes(limit: Int): ByteArray = try {
        val code = responseCode
        val serverTimeMs = getHeaderFieldDate("Date", 0L)
        if (serverTimeMs > 0L) prefs.edit()
            .putLong("server_clock", serverTimeMs)
            .putLong("server_clock_elapsed", SystemClock.elapsedRealtime())
            .putInt(
                "server_clock_boot",
                Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)
            )
            .apply()
        val input = (if (code in 200..299) inputStream else errorStream)
        val data = input?.use { stream ->
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    require(output.size() + read <= limit) { "Слишком большой ответ сервера" }
                    output.write(buffer, 0, read)
                }
            }.toByteArray()
        } ?: ByteArray(0)
        if (code !in 200..299) {
            val detail = runCatching {
                JSONObject(String(data, Charsets.UTF_8)).opt("detail")
            }.getOrNull()
            throw CommunityError(code, detail as? String ?: "Ошибка сервера ($code)")
        }
        data
    } finally {
        disconnect()
    }

    private data class TransferContext(val id: String, val cancelled: () -> Boolean)

    companion object {
        const val DEFAULT = "https://community.example/api/v1"
        private const val LEGACY = "https://legacy.example/community/api/v1"
        private val REQUEST_LOCK = Any()
        private val ACTIVE_TRANSFER = ThreadLocal<TransferContext>()
        fun validEndpoint(value: String) = runCatching {
            val uri = URI(value)
            uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null &&
                uri.query == null && uri.fragment == null && (uri.port == -1 || uri.port == 443) &&
                !uri.path.contains("..")
        }.getOrDefault(false)
        fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
    }
}
