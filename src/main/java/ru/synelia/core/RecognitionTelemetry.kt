/*
 * Keeps running statistics about recognized frames behind one lock, so every public method is
 * marked synchronized. record updates the counters, a deduplicated history capped at 450 frames, a
 * sliding window of frame timestamps and the last 20 OCR costs. error counts failures separately,
 * and reset clears all of this and sets a new start time. snapshot takes a consistent copy of the
 * counters and derives the frame rate and the average OCR cost.
 */
package ru.synelia.core

import java.util.ArrayDeque

class RecognitionTelemetry {
    private var startedAt = 0L
    private var frames = 0L
    private var text = 0L
    private var uncertain = 0L
    private var empty = 0L
    private var filtered = 0L
    private var errors = 0L
    private var accepted = 0L
    private var repeats = 0L
    private var blocked = 0L
    private var last: Frame? = null
    private var lastError = ""
    /**
     * Timestamps of recent frames: at most 200, none older than 5 seconds before the newest one.
     */
    private val recent = ArrayDeque<Long>()
    private val costs = ArrayDeque<Long>()
    private val history = ArrayDeque<Frame>()
    private var historyKey = ""

    @Synchronized
    fun reset(now: Long) {
        startedAt = now
        frames = 0
        text = 0
        uncertain = 0
        empty = 0
        filtered = 0
        errors = 0
        accepted = 0
        repeats = 0
        last = null
        lastError = ""
        blocked = 0
        recent.clear()
        costs.clear()
        history.clear()
        historyKey = ""
    }

    @Synchronized
    fun record(frame: Frame) {
        val shown = when (val value = frame.observation) {
            is Observation.Text -> value.dialogue.displayText
            is Observation.Uncertain -> value.text
            else -> ""
        }
        // Consecutive frames with the same key are stored in the history only once.
        val key = "${frame.observation::class.java.simpleName}:" +
            "${frame.evidence.decision}:${shown.canonical()}:" +
            "${frame.raw.canonical()}:${frame.filterInfo}"
        if (key != historyKey) {
            history.addLast(frame)
            // Once the history holds more than 450 frames, the oldest ones are dropped.
            while (history.size > 450) history.removeFirst()
            historyKey = key
        }
        last = frame
        frames += 1
        when (frame.observation) {
            is Observation.Text -> text += 1
            is Observation.Uncertain -> uncertain += 1
            Observation.Empty -> empty += 1
        }
        if (frame.ignored > 0) filtered += 1
        if (frame.evidence.decision == SubtitleTracker.Decision.ACCEPTED) {
            // A frame that is accepted counts at least once, even with no new dialogues. For
            // example, 0 new gives +1 and 3 new gives +3.
            accepted += frame.newDialogues.coerceAtLeast(1)
        }
        if (frame.evidence.decision == SubtitleTracker.Decision.REPEAT) repeats += 1
        if (frame.evidence.decision in
            listOf(SubtitleTracker.Decision.DUPLICATE, SubtitleTracker.Decision.COOLDOWN)
        ) {
            blocked += 1
        }
        recent.addLast(frame.at)
        // The frame just added is never removed here, so first is never read from an empty deque.
        // Pruning assumes timestamps arrive in non-decreasing order.
        while (recent.size > 200 || recent.first < frame.at - 5_000) recent.removeFirst()
        costs.addLast(frame.ocrMs)
        while (costs.size > 20) costs.removeFirst()
    }

    @Synchronized
    fun error(message: String) {
        errors += 1
        // Only the first 120 characters of the message are kept.
        lastError = message.take(120)
    }

    @Synchronized
    fun history(): List<Frame> = history.toList()

    @Synchronized
    fun snapshot(now: Long): Snapshot {
        // Pruning again against now keeps the rate current when no frames have arrived recently.
        while (recent.isNotEmpty() && recent.first < now - 5_000) recent.removeFirst()
        // Span of the window, for example 11 stamps across 2000 ms give 10 * 1000 / 2000 = 5 fps.
        // With one stamp or none, the rate is 0.
        val duration = if (recent.size > 1) recent.last - recent.first else 0L
        return Snapshot(
            startedAt = startedAt,
            frames = frames,
            text = text,
            uncertain = uncertain,
            empty = empty,
            filteredFrames = filtered,
            errors = errors,
            accepted = accepted,
            repeats = repeats,
            averageMs = if (costs.isEmpty()) 0L else costs.sum() / costs.size,
            fps = if (duration > 0L) (recent.size - 1) * 1_000.0 / duration else 0.0,
            last = last,
            lastError = lastError,
            blocked = blocked,
        )
    }

    data class Snapshot(
        val startedAt: Long,
        val frames: Long,
        val text: Long,
        val uncertain: Long,
        val empty: Long,
        val filteredFrames: Long,
        val errors: Long,
        val accepted: Long,
        val repeats: Long,
        val averageMs: Long,
        val fps: Double,
        val last: Frame?,
        val lastError: String,
        val blocked: Long = 0,
    )

    data class Frame(
        val at: Long,
        val observation: Observation,
        val ocrMs: Long,
        val detected: Int,
        val ignored: Int,
        val width: Int,
        val height: Int,
        val raw: String,
        val evidence: SubtitleTracker.Evidence,
        val filterInfo: String = "",
        val dialogueBlocks: Int = 0,
        val newDialogues: Int = 0,
        val retainedDialogues: Int = 0,
    )
}
