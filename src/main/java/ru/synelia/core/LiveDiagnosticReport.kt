/*
 * Turns an OCR telemetry snapshot, a speech queue snapshot and display settings into the text rows
 * of a live diagnostic panel. The rows function reads the latest recognition result for
 * confidence, tracker decision and on-screen text. It then picks a current speech line from the
 * queue's in-flight states and derives counts, waiting ages and timings from it. All ages are
 * measured against the caller's now in milliseconds, so calls share no state beyond the fixed set
 * of active states. The last row is one status message chosen by priority, from pause down to
 * routine settings.
 */
package ru.synelia.core

import java.util.Locale

object LiveDiagnosticReport {
    /**
     * Display-only inputs. Blank speaker or voice is shown as "—", and a repeatSeconds of zero or
     * less is shown as off.
     */
    data class Environment(
        val device: String,
        val engine: String,
        val model: String,
        val rate: Float,
        val running: Boolean,
        val speaker: String = "",
        val role: String = "",
        val plannedVoice: String = "",
        val filter: Boolean = true,
        val repeatSeconds: Int = 60,
    )

    /**
     * Only lines in these states count as in flight, so DONE lines can never become the current or
     * next line.
     */
    private val active = setOf(
        SpeechLedger.State.QUEUED,
        SpeechLedger.State.GENERATING,
        SpeechLedger.State.READY,
        SpeechLedger.State.PLAYING,
    )

    /**
     * Negative durations clamp to zero, and Locale.ROOT keeps a dot separator: 1234 gives "1.2с"
     * and -50 gives "0.0с".
     */
    fun seconds(ms: Long) = String.format(Locale.ROOT, "%.1fс", ms.coerceAtLeast(0) / 1000.0)

    fun rows(
        ocr: RecognitionTelemetry.Snapshot,
        queue: SpeechLedger.Snapshot,
        env: Environment,
        now: Long,
    ): List<String> {
        val last = ocr.last
        val observation = last?.observation
        val confidence = when (observation) {
            is Observation.Text -> "${observation.confidence}%"
            is Observation.Uncertain -> "${observation.confidence}%"
            else -> "—"
        }
        val activeLines = queue.lines.filter { it.state in active }
        val pendingLines = activeLines.filterNot { it.state == SpeechLedger.State.PLAYING }
        /**
         * A playing line is preferred; otherwise the first active line in queue order is used,
         * which may be queued, generating or ready.
         */
        val current = activeLines.firstOrNull { it.state == SpeechLedger.State.PLAYING }
            ?: activeLines.firstOrNull()
        /**
         * Only non-playing active lines count toward the wait. With now 10000 and acceptedAt 7500
         * the age is "2.5с", and with nothing pending it is "0с".
         */
        val oldestPending = pendingLines.minOfOrNull { it.acceptedAt }
        val pendingAge = oldestPending?.let { seconds(now - it) } ?: "0с"
        val evidence = last?.evidence
        /**
         * && binds tighter than ||, so vote counts are shown only while the decision is CONFIRMING
         * or ACCEPTED, with the matching count out of 2 added when matching is required.
         */
        val stability = if (evidence == null || evidence.decision != SubtitleTracker.Decision.CONFIRMING &&
            evidence.decision != SubtitleTracker.Decision.ACCEPTED
        ) {
            ""
        } else {
            " ${evidence.votes}/${evidence.required}" +
                if (evidence.requireMatching) " совп.${evidence.matching}/2" else ""
        }
        val wait = if (last == null) {
            "ОЖИДАНИЕ КАДРА"
        } else {
            buildString {
                append(evidence!!.decision.label)
                append(stability)
                // The reason is appended only when it has non-blank text.
                evidence.reason.takeIf { it.isNotBlank() }?.let { append(": $it") }
            }
        }
        val screenText = when (observation) {
            is Observation.Text -> observation.dialogue.displayText
            is Observation.Uncertain -> observation.text
            else -> ""
        }
        val screenMetrics = TextMetrics.of(screenText)
        val spokenMetrics = TextMetrics.of(current?.spoken.orEmpty())
        return buildList {
            add(
                "${env.device} · ${env.engine} · ×${String.format(Locale.ROOT, "%.2f", env.rate)}",
            )
            add(
                "OCR $confidence · ${last?.ocrMs ?: 0}мс/ср${ocr.averageMs} · ${String.format(Locale.ROOT, "%.1f", ocr.fps)} кадр/с",
            )
            add(
                "Длина: ${screenMetrics.characters}симв ${screenMetrics.letters}букв ${screenMetrics.words}слов · TTS ${spokenMetrics.characters}симв/${spokenMetrics.words}сл",
            )
            add(
                "$wait · ${env.model} · блоков ${last?.detected ?: 0} − HUD ${last?.ignored ?: 0}",
            )
            val speaker = env.speaker.ifBlank { "—" }
            val actualVoice = env.plannedVoice.ifBlank { "—" }
            add("Имя: $speaker · ${env.role} → $actualVoice")
            val pending = queue.pending
            val waiting = activeLines.count { it.state == SpeechLedger.State.QUEUED }
            val generating = activeLines.count { it.state == SpeechLedger.State.GENERATING }
            val ready = activeLines.count { it.state == SpeechLedger.State.READY }
            val playing = activeLines.count { it.state == SpeechLedger.State.PLAYING }
            add("Q$pending: жд$waiting ген$generating гот$ready звук$playing")
            add("Макс.ожид. $pendingAge · за 60с: +${queue.incoming60} / ✓${queue.finished60}")
            if (current == null) {
                add("Сейчас: нет активной реплики")
                add(
                    queue.lines.lastOrNull { it.state == SpeechLedger.State.DONE }?.let {
                        "Последняя ✓#${it.id} ${it.text}"
                    } ?: "Звук: ещё не запускался",
                )
            } else {
                // The start time depends on the state and falls back to acceptedAt when the
                // state's own timestamp is still null.
                val start = when (current.state) {
                    SpeechLedger.State.GENERATING -> current.generationAt
                    SpeechLedger.State.PLAYING -> current.playbackAt
                    else -> current.acceptedAt
                } ?: current.acceptedAt
                // A measured generationMs wins. Otherwise the gap from generation start to
                // playback start is shown, for example 4200 minus 3000 gives "старт TTS 1200мс",
                // and "ген —" is used when either time is missing.
                val generation = current.generationMs?.let { "ген ${it}мс" }
                    ?: current.playbackAt?.let { playback ->
                        current.generationAt?.let { generated -> "старт TTS ${playback - generated}мс" }
                    }
                    ?: "ген —"
                add(
                    "#${current.id} ${current.state.label} ${seconds(now - start)} · $generation · ${current.voice.ifBlank { "—" }}" +
                        (current.repeatOf?.let { " · ↻${current.occurrence} после #$it" } ?: ""),
                )
                add("Сейчас: ${DialogueParser.parse(current.text)?.text ?: current.text}")
            }
            // Shows up to two other active lines, each cut to 32 characters, or "—" when there are
            // none.
            val next = activeLines
                .filterNot { it.id == current?.id }
                .take(2)
                .joinToString(" | ") { "#${it.id} ${it.text.take(32)}" }
                .ifBlank { "—" }
            add("Далее: $next")
            // Every accepted line must end up in exactly one of the counted states.
            val balanced = queue.accepted == queue.done + queue.pending + queue.errors + queue.cancelled
            add(
                "Σ +${queue.accepted} ✓${queue.done} Q${queue.pending} !${queue.errors} ×${queue.cancelled} ↻${queue.repeated}/блок${ocr.blocked} " +
                    if (balanced) "OK" else "ОШИБКА",
            )
            // Integer percent, so 7 text frames out of 9 give 77. Zero frames give 0 instead of
            // dividing by zero.
            val textPercent = if (ocr.frames > 0) ocr.text * 100 / ocr.frames else 0
            add(
                "Кадры ${ocr.frames}: текст $textPercent% · слаб${ocr.uncertain} пуст${ocr.empty} · err${ocr.errors}",
            )
            // With no result the age is 0, so the staleness branches below depend on a result
            // being present or on the null check.
            val lastAge = last?.at?.let { now - it } ?: 0L
            add(
                when {
                    // Only the first matching branch is shown, so a pause hides every warning and
                    // a count mismatch hides the OCR and queue warnings.
                    !env.running -> "ПАУЗА · данные последнего запуска"
                    !balanced -> "! Число принятых не сходится с состояниями"
                    ocr.errors > 0 && (last == null || lastAge > 3_000) -> "! OCR: ${ocr.lastError}"
                    last != null && lastAge > 3_000 -> "! Нет нового OCR ${seconds(lastAge)}"
                    // A null generationAt makes the elapsed time 0, so that line never trips the
                    // 10-second warning.
                    current != null && current.state == SpeechLedger.State.GENERATING && now - (current.generationAt ?: now) > 10_000 ->
                        "! #${current.id}: ${if (current.engine == "supertonic") "расчёт" else "ждём старт TTS"} ${seconds(now - (current.generationAt ?: now))}"
                    // A backlog needs at least 4 pending lines and more arrivals than completions
                    // in the last 60 seconds: +9 against ✓6 shows +3/60с.
                    queue.pending >= 4 && queue.incoming60 > queue.finished60 ->
                        "! Поступает больше, чем завершено: +${queue.incoming60 - queue.finished60}/60с"
                    // This fires when nothing is playing, the first active line is still queued,
                    // and it was accepted more than 3 seconds ago.
                    pendingLines.isNotEmpty() && current != null && current.state == SpeechLedger.State.QUEUED && now - current.acceptedAt > 3_000 ->
                        "! Очередь ждёт запуска ${seconds(now - current.acceptedAt)}"
                    else -> "HUD ${if (env.filter) "вкл" else "выкл"} · повт ${if (env.repeatSeconds > 0) "${env.repeatSeconds}с" else "выкл"} · ROI ${last?.width ?: 0}×${last?.height ?: 0}"
                },
            )
        }
    }
}
