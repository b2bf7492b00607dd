/*
 * Tracks each accepted dialogue line from admission through generation, playback and a final
 * state, and keeps the counters and one-minute rates that snapshot() reports. Camera input goes
 * through admitCamera, which rejects a line matching one still in progress, then one finished
 * recently enough to be in cooldown, and only otherwise calls accept to assign a new id. Later
 * calls (generating, route, ready, playing, then finish, fail or cancel) update that id. Public
 * entry points synchronize on the ledger. The changed callback runs inside that lock after each
 * mutation.
 */
package ru.synelia.core

import java.util.ArrayDeque

class SpeechLedger(private val clock: () -> Long) {

    enum class State(val label: String) {
        QUEUED("В очереди"), GENERATING("Генерируется"), READY("Звук готов"),
        PLAYING("Произносится"), DONE("Произнесено"), ERROR("Ошибка"), CANCELLED("Остановлено")
    }

    data class Line(
        val id: Long, val text: String, val acceptedAt: Long,
        val ocrMs: Long?, val confirmationMs: Long?,
        val state: State = State.QUEUED, val generationAt: Long? = null,
        val generationMs: Long? = null, val playbackAt: Long? = null,
        val finishedAt: Long? = null, val gapMs: Long? = null,
        val worker: Int? = null, val detail: String = "",
        val speaker: String? = null, val engine: String = "",
        val voice: String = "", val rate: Float = 1f,
        val audioMs: Long? = null, val spoken: String = "",
        val repeatOf: Long? = null, val occurrence: Int = 1,
        val ocrConfidence: Int? = null, val gameId: String = "",
        val archiveId: String? = null
    )

    data class Snapshot(
        val lines: List<Line>, val accepted: Long, val done: Long,
        val errors: Long, val cancelled: Long,
        val incoming60: Int = 0, val finished60: Int = 0,
        val repeated: Long = 0
    ) {
        /**
         * Counts lines in any non-final state, so lines removed from the visible map after
         * finishing never count here.
         */
        val pending: Int get() = lines.count { it.state in setOf(
            State.QUEUED, State.GENERATING, State.READY, State.PLAYING) }
    }

    data class Cooldown(
        val id: Long,
        val remainingMs: Long,
        val kind: RepeatMatcher.Kind = RepeatMatcher.Kind.EXACT
    )

    data class CameraAdmission(
        val traceId: Long? = null,
        val duplicate: Line? = null,
        val cooldown: Cooldown? = null,
        val kind: RepeatMatcher.Kind? = null
    )

    /**
     * Invoked while the ledger's lock is held.
     */
    var changed: () -> Unit = {}
    private var sequence = 0L
    private var done = 0L
    private var errors = 0L
    private var cancelled = 0L
    private var repeated = 0L
    /**
     * Insertion order doubles as recency, because accept removes a key before putting it back, so
     * evicting the first key drops the least recently seen text.
     */
    private val seen = LinkedHashMap<String, Occurrence>()
    private data class Occurrence(val id: Long, val count: Int)
    internal data class Completed(
        val id: Long,
        val at: Long,
        val archiveId: String?
    )
    /**
     * Holds the last completion per content key and per recording key, both pointing to the same
     * Completed record.
     */
    private val recentlyDone = LinkedHashMap<String, Completed>()
    private val lines = LinkedHashMap<Long, Line>()
    private val completedHistory = ArrayDeque<Line>()
    private val arrivals = ArrayDeque<Long>()
    private val completions = ArrayDeque<Long>()

    private fun contentKey(game: String, text: String): String =
        "$game:${RepeatMatcher.key(text)}"

    private fun recordingKey(game: String, id: String): String =
        "$game:archive:$id"

    /**
     * Entries five minutes old or more are dropped first, then the oldest inserted ones until at
     * most 2,048 remain.
     */
    private fun pruneDone(now: Long) {
        recentlyDone.entries.removeAll { now - it.value.at >= 5 * 60_000L }
        while (recentlyDone.size > 2_048) {
            recentlyDone.remove(recentlyDone.keys.first())
        }
    }

    @Synchronized
    fun cooldownMatch(dialogue: Dialogue, seconds: Int): Cooldown? {
        if (seconds <= 0) return null
        val now = clock()
        pruneDone(now)
        val content = recentlyDone[contentKey(dialogue.gameId, dialogue.text)]
        val byRecording = dialogue.archiveId?.let {
            recentlyDone[recordingKey(dialogue.gameId, it)]
        }
        // A recording match wins; a text-only match is ignored when both sides carry archive ids,
        // so a different recording with the same words is not held back.
        val match = when {
            byRecording != null -> byRecording
            content != null -> content.takeUnless {
                dialogue.archiveId != null && it.archiveId != null
            }
            else -> null
        } ?: return null
        // The window is capped at 300 seconds. For example, seconds = 20 and a completion 5,000 ms
        // ago give 20,000 - 5,000 = 15,000 ms left. Zero or less means the cooldown has passed.
        val remaining = seconds.coerceAtMost(5 * 60) * 1_000L -
            (now - match.at)
        return remaining.takeIf { it > 0 }?.let { Cooldown(match.id, it) }
    }

    @Synchronized
    fun admitCamera(dialogue: Dialogue, seconds: Int): CameraAdmission {
        // With a positive cooldown, matching against in-progress lines uses RepeatMatcher and
        // ignores the speaker. At most one of duplicate, cooldown or traceId is set in the result.
        pendingMatch(dialogue, ignoreSpeaker = seconds > 0)?.let { active ->
            return CameraAdmission(
                duplicate = active,
                kind = RepeatMatcher.match(
                    originalText(active),
                    dialogue.text
                )
            )
        }
        cooldownMatch(dialogue, seconds)?.let { cooldown ->
            return CameraAdmission(
                cooldown = cooldown,
                kind = cooldown.kind
            )
        }
        return CameraAdmission(traceId = accept(dialogue))
    }

    private fun trimEvents(events: ArrayDeque<Long>, now: Long) {
        // Drops events older than 60 seconds, and also drops events from the front while more than
        // 2,048 remain.
        while (events.isNotEmpty() && (events.first() < now - 60_000 ||
                events.size > 2048)) events.removeFirst()
    }

    @Synchronized
    fun accept(dialogue: Dialogue): Long {
        val id = ++sequence
        val now = clock()
        arrivals.addLast(now)
        trimEvents(arrivals, now)
        // Removing before reinserting moves the key to the end, and the previous entry supplies
        // both repeatOf and the running occurrence count.
        val previous = seen.remove(dialogue.key)
        if (previous != null) repeated++
        seen[dialogue.key] = Occurrence(id, (previous?.count ?: 0) + 1)
        while (seen.size > 128) seen.remove(seen.keys.first())
        // The stored text is the display form. The spoken field starts as the plain dialogue text
        // and route may replace it.
        lines[id] = Line(id, dialogue.displayText, now, dialogue.ocrMs,
            dialogue.confirmationMs, speaker = dialogue.speaker,
            spoken = dialogue.text,
            repeatOf = previous?.id,
            occurrence = (previous?.count ?: 0) + 1,
            ocrConfidence = dialogue.ocrConfidence,
            gameId = dialogue.gameId,
            archiveId = dialogue.archiveId)
        changed()
        return id
    }

    fun generating(id: Long, worker: Int? = null) = update(id) {
        it.copy(state = State.GENERATING, generationAt = clock(), worker = worker)
    }

    /**
     * Recovers the dialogue text from the display form when DialogueParser accepts it, and falls
     * back to the spoken text otherwise.
     */
    private fun originalText(line: Line): String =
        DialogueParser.parse(line.text)?.text ?: line.spoken

    @Synchronized
    fun pendingMatch(dialogue: Dialogue, ignoreSpeaker: Boolean = false): Line? {
        val target = canonical(dialogue.text)
        // Only unfinished lines from the same game are candidates, and the first one in id order
        // that matches is returned.
        return lines.values.firstOrNull { line ->
            if (
                line.finishedAt != null ||
                line.gameId != dialogue.gameId
            ) return@firstOrNull false
            when {
                // When both sides have an archive id, only equal ids count as a match and the text
                // is not compared.
                line.archiveId != null && dialogue.archiveId != null ->
                    line.archiveId == dialogue.archiveId
                else -> {
                    val sameText = if (ignoreSpeaker) {
                        RepeatMatcher.match(originalText(line), dialogue.text) != null
                    } else {
                        canonical(originalText(line)) == target
                    }
                    if (!sameText) return@firstOrNull false
                    // A missing speaker on either side does not block a match.
                    ignoreSpeaker ||
                        line.speaker == null ||
                        dialogue.speaker == null ||
                        canonical(line.speaker) ==
                            canonical(dialogue.speaker)
                }
            }
        }
    }

    fun route(
        id: Long,
        engine: String,
        voice: String,
        rate: Float,
        spoken: String? = null,
        archiveId: String? = null
    ) = update(id) {
        // Null arguments keep the values already on the line.
        it.copy(engine = engine, voice = voice, rate = rate,
            spoken = spoken ?: it.spoken,
            archiveId = archiveId ?: it.archiveId)
    }

    fun ready(id: Long, milliseconds: Long?, audioMs: Long? = null) =
        update(id) { it.copy(state = State.READY, generationMs = milliseconds,
            audioMs = audioMs) }

    fun playing(id: Long, gap: Long?) = update(id) {
        it.copy(state = State.PLAYING, playbackAt = clock(), gapMs = gap) }

    fun finish(id: Long, detail: String = "") = terminal(id, State.DONE, detail)
    fun fail(id: Long, detail: String) = terminal(id, State.ERROR, detail)
    fun cancel(id: Long, reason: String) = terminal(id, State.CANCELLED, reason)

    @Synchronized
    private fun terminal(id: Long, state: State, detail: String) {
        var line = lines[id] ?: return
        // The first final state wins; later finish, fail or cancel calls for the same id change
        // nothing.
        if (line.state in setOf(State.DONE, State.ERROR, State.CANCELLED)) return
        when (state) {
            State.DONE -> {
                done++
                completions.addLast(clock())
                trimEvents(completions, clock())
            }
            State.ERROR -> errors++
            State.CANCELLED -> cancelled++
            else -> return
        }
        line = line.copy(state = state, finishedAt = clock(), detail = detail)
        lines[id] = line
        if (state == State.DONE) {
            val completedAt = clock()
            val completed = Completed(id, completedAt, line.archiveId)
            val contentKey = contentKey(line.gameId, originalText(line))
            // Removing the key first moves it to the end, so pruneDone's size cap evicts older
            // completions before this one.
            recentlyDone.remove(contentKey)
            recentlyDone[contentKey] = completed
            line.archiveId?.let { archiveId ->
                val recordingKey = recordingKey(line.gameId, archiveId)
                recentlyDone.remove(recordingKey)
                recentlyDone[recordingKey] = completed
            }
            pruneDone(completedAt)
        }
        // Archived before the visible trimming below, so history() still lists lines that are
        // dropped from the map.
        completedHistory.addLast(lines.getValue(id))
        while (completedHistory.size > 128) completedHistory.removeFirst()
        // Keep visible history bounded.
        val completedVisible = lines.values.filter { it.state == State.DONE }
        // The map keeps accept order even when an entry is replaced, so the three most recently
        // accepted DONE lines stay, not the three most recently finished.
        completedVisible.dropLast(3).forEach { lines.remove(it.id) }
        val failedVisible = lines.values.filter {
            it.state in setOf(State.ERROR, State.CANCELLED)
        }
        // Same rule for errors and cancellations, keeping eight.
        failedVisible.dropLast(8).forEach { lines.remove(it.id) }
        changed()
    }

    @Synchronized private fun update(id: Long, block: (Line) -> Line) {
        // Unknown ids and lines already in a final state are left unchanged, so a late progress
        // call after cancel has no effect.
        val line = lines[id] ?: return
        if (line.state in setOf(State.DONE, State.ERROR, State.CANCELLED)) return
        lines[id] = block(line); changed()
    }

    @Synchronized
    fun snapshot(): Snapshot {
        val now = clock()
        // Trimming here keeps the one-minute counts current even when no new events have arrived.
        trimEvents(arrivals, now)
        trimEvents(completions, now)
        return Snapshot(lines.values.toList(), sequence, done, errors, cancelled,
            arrivals.size, completions.size, repeated)
    }

    @Synchronized
    fun history(): List<Line> =
        (completedHistory.toList() + lines.values.filter { it.finishedAt == null })
            .sortedBy { it.id }
}
