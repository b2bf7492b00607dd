/*
 * Queues selected speech events in memory and uploads them in batches while a verified session is
 * active. start checks sign-in and route availability on the worker thread before creating a
 * Session. record appends trimmed copies of events, and a fixed-delay task calls send every 4
 * seconds. The current session is the shared state, so send only dequeues and counts samples if
 * that session is still current. The ready callback runs on the main thread.
 */
package ru.synelia.speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import ru.synelia.community.CommunityApi
import ru.synelia.community.CommunityError

/** Bounded, owner-only event trace sent to the community server while enabled. */
object LiveSpeechDiagnostics {
    private const val ROUTE = "/diagnostics/live"
    private const val MAX_BATCH = 40
    /**
     * Samples older than this are pruned, and the same limit caps age_ms.
     */
    private val MAX_AGE = TimeUnit.MINUTES.toMillis(10)

    private data class Sample(val at: Long, val data: JSONObject)
    private class Session(val api: CommunityApi, val owner: String) {
        val queue = ArrayDeque<Sample>()
    }

    @Volatile private var session: Session? = null
    /**
     * A single thread serializes start with send, and the daemon flag keeps the thread from
     * holding the process alive.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "Synelia-live-diagnostics").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    /** Number of samples the server accepted since the current session started. */
    @Volatile
    var sent = 0
        private set

    /**
     * The timer starts on first use of the object and never stops, so send is a no-op whenever
     * session is null.
     */
    init { worker.scheduleWithFixedDelay(::send, 4, 4, TimeUnit.SECONDS) }

    val enabled: Boolean get() = session != null

    /** Explicit opt-in: verifies `/diagnostics/live` before any trace is sent. */
    fun start(context: Context, ready: (String) -> Unit) {
        val app = context.applicationContext
        worker.execute {
            val error = runCatching {
                val api = CommunityApi(app)
                val owner = api.accountId
                if (!api.signedIn || owner.isBlank()) {
                    throw CommunityError(401, "Войдите в аккаунт Титрика")
                }
                // When available is false, check throws a non-Community exception, which maps to
                // the generic connection message.
                check(api.request(ROUTE).getBoolean("available"))
                // The reset and the swap happen under the same lock that record and send use.
                synchronized(this) {
                    sent = 0
                    session = Session(api, owner)
                }
            }.exceptionOrNull()
            val message = if (error == null) {
                "Онлайн-журнал включён. Запустите камеру."
            } else when ((error as? CommunityError)?.code) {
                401 -> "Войдите в аккаунт Титрика"
                403 -> "Онлайн-журнал пока недоступен для этого аккаунта"
                else -> "Не удалось включить онлайн-журнал. Проверьте связь."
            }
            main.post { ready(message) }
        }
    }

    fun stop() { synchronized(this) { session = null } }

    fun record(data: JSONObject) {
        val active = session ?: return
        // A missing event, at_ms or run key throws JSONException to the caller, while the other
        // fields become empty strings.
        val kind = data.getString("event")
        // Only these event kinds are queued for upload.
        if (kind.startsWith("ocr_") || kind.startsWith("archive_") ||
            kind.startsWith("tiny_") || kind.startsWith("online_") ||
            kind in setOf("accepted", "engine_connect", "stop", "speech_trace_duplicate")
        ) synchronized(this) {
            // The queue holds at most 240 samples, so the 241st evicts the oldest.
            if (active.queue.size == 240) active.queue.removeFirst()
            active.queue += Sample(SystemClock.elapsedRealtime(), JSONObject().apply {
                put("at_ms", data.getLong("at_ms"))
                put("event", kind)
                put("run", data.getString("run"))
                put("trace", data.optString("id"))
                put("detail", data.optString("detail"))
                put("text", data.optString("text"))
            })
        }
    }

    private fun send() {
        val active = session ?: return
        try {
            val batch = synchronized(this) {
                val oldest = SystemClock.elapsedRealtime() - MAX_AGE
                while (active.queue.peekFirst()?.at?.let { it <= oldest } == true) {
                    active.queue.removeFirst()
                }
                // Samples are copied, not removed, so a failed POST retries them on the next tick.
                active.queue.take(MAX_BATCH)
            }
            // If stop or a restart happened after the snapshot, this batch is dropped.
            if (batch.isEmpty() || active !== session) return
            if (active.api.accountId != active.owner || !active.api.signedIn) {
                synchronized(this) { if (active === session) stop() }
                return
            }

            val now = SystemClock.elapsedRealtime()
            // Each sample is cloned so age_ms never touches the queued object; a sample recorded
            // 3000 ms ago gets 3000.
            val entries = JSONArray(batch.map { sample ->
                JSONObject(sample.data.toString()).put(
                    "age_ms", (now - sample.at).coerceIn(0, MAX_AGE - 1))
            })
            active.api.request(ROUTE, "POST", JSONObject().put("entries", entries))
            synchronized(this) {
                if (active === session) {
                    // Removal goes by sample equality, so events appended during the POST are
                    // kept.
                    active.queue.removeAll(batch.toSet())
                    sent += batch.size
                }
            }
        } catch (problem: Exception) {
            // Only 401 and 403 end the session; other failures keep the queue for retry.
            if ((problem as? CommunityError)?.code in setOf(401, 403)) {
                synchronized(this) { if (active === session) stop() }
            }
        }
    }
}
