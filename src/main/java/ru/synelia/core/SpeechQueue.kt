/*
 * Plays one Dialogue at a time through play, tagging each start with a fresh id. The caller
 * reports completion with finished(id), and only the current id advances the queue.
 */
package ru.synelia.core

import java.util.ArrayDeque

class SpeechQueue(private val play: (Long, Dialogue) -> Unit) {
    private var currentId: Long? = null
    private var sequence = 0L
    private val waiting = ArrayDeque<Dialogue>()
    var paused = false
        private set
    val busy get() = currentId != null

    fun offer(dialogue: Dialogue) {
        if (currentId == null && !paused) start(dialogue) else waiting.addLast(dialogue)
    }

    fun finished(id: Long) {
        // Stale ids, including any issued before clear, are ignored.
        if (currentId != id) return
        currentId = null
        if (!paused) waiting.pollFirst()?.let(::start)
    }

    /**
     * Pausing does not stop the current item; it only keeps the next one from starting.
     */
    fun pause() { paused = true }

    fun resume() {
        paused = false
        if (currentId == null) waiting.pollFirst()?.let(::start)
    }

    fun clear() {
        currentId = null
        waiting.clear()
        paused = false
        sequence++
    }

    fun isCurrent(id: Long) = currentId == id

    private fun start(next: Dialogue) {
        currentId = ++sequence
        play(sequence, next)
    }
}
