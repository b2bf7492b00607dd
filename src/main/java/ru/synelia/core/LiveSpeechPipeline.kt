/*
 * Sequences speech requests so that one plays at a time while the next ones prepare audio in
 * advance. Callers offer values, then report audioReady, finished or failed by request id. Each
 * step runs pump, which issues prepare and play callbacks and reports the current request and
 * queue size through changed.
 */
package ru.synelia.core

import java.util.ArrayDeque

class LiveSpeechPipeline<T>(
    private val prepare: (Request<T>) -> Unit,
    private val play: (Request<T>) -> Unit,
    private val cancel: (Request<T>) -> Unit,
    private val changed: (Request<T>?, Int) -> Unit = { _, _ -> }
) {
    data class Request<T>(val id: Long, val value: T, val observedAt: Long)
    private class Entry<T>(
        val request: Request<T>,
        var preparing: Boolean = false,
        var ready: Boolean = false,
        var playRequested: Boolean = false
    )

    // Ids start at 1 and grow with each offer, so they are unique within one instance.
    private var sequence = 0L
    private var current: Entry<T>? = null
    private val waiting = ArrayDeque<Entry<T>>()
    fun isCurrent(id: Long) = current?.request?.id == id
    fun currentRequest(): Request<T>? = current?.request
    fun waitingCount(): Int = waiting.size
    fun nextIsReady(): Boolean = waiting.peekFirst()?.ready == true

    fun offer(value: T, now: Long) {
        val entry = Entry(Request(++sequence, value, now))
        if (current == null) current = entry else waiting += entry
        pump()
    }

    fun audioReady(id: Long) {
        // Ids no longer held, already finished or cleared, are ignored.
        val entry = entry(id) ?: return
        entry.ready = true
        pump()
    }

    fun finished(id: Long) {
        // Reports for a non-current id are ignored; the finished request still gets cancel before
        // the next waiting one is promoted.
        if (!isCurrent(id)) return
        current?.let { cancel(it.request) }
        current = waiting.pollFirst()
        pump()
    }

    fun failed(id: Long) {
        if (isCurrent(id)) {
            finished(id)
        } else {
            // A failed waiting request is dropped and cancelled without disturbing the current
            // one.
            val entry = waiting.firstOrNull { it.request.id == id } ?: return
            waiting.remove(entry)
            cancel(entry.request)
            pump()
        }
    }

    fun clear() {
        // Cancels every entry, including the playing one, then reports an empty state; pump is not
        // run.
        val all = listOfNotNull(current) + waiting
        current = null
        waiting.clear()
        all.forEach { cancel(it.request) }
        changed(null, 0)
    }

    private fun entry(id: Long): Entry<T>? = if (current?.request?.id == id) current else waiting.find { it.request.id == id }

    // Prepares the current entry and the next two waiting ones, then starts playback once the current one is ready.
    private fun pump() {
        val current = this.current
        // The preparing flag keeps prepare from firing twice per entry across repeated pumps.
        current?.takeIf { !it.preparing }?.let { it.preparing = true; prepare(it.request) }
        waiting.take(2).forEach { entry -> if (!entry.preparing) { entry.preparing = true; prepare(entry.request) } }
        changed(current?.request, waiting.size)
        // playRequested makes play fire only once, even if audioReady repeats or pump reruns.
        current?.takeIf { it.ready && !it.playRequested }?.let { it.playRequested = true; play(it.request) }
    }
}
