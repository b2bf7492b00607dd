/*
 * Keeps process-wide camera recognition telemetry, a running flag, a stop reason and a zoom value,
 * and turns them into a plain-text diagnostic report. start resets the telemetry clock and stop
 * records why reading ended. text reads each source once, together with the speech ledger, device
 * build fields and voice preferences. It then appends the rows from LiveDiagnosticReport and a
 * history of ledger records. environment works out the current speaker, role, engine and voice for
 * those rows from the last recognized frame and the ledger.
 */
package ru.synelia.speech

import android.content.Context
import android.os.SystemClock
import ru.synelia.core.DialogueParser
import ru.synelia.core.LiveDiagnosticReport
import ru.synelia.core.Observation
import ru.synelia.core.RecognitionTelemetry
import ru.synelia.core.SpeechLedger
import ru.synelia.core.TextMetrics
import ru.synelia.core.VoiceRole
import ru.synelia.data.GameProfiles
import ru.synelia.ocr.OcrPreferences

/**
 * Every property is a plain mutable field on a singleton, so all callers share one copy.
 */
object CameraJournal {
    val recognition = RecognitionTelemetry()
    var running = false
    /**
     * Shown until the first stop; start clears it to an empty string.
     */
    var stopReason = "ещё не запущено"
    var zoomRatio = 1f

    fun start() {
        // The reset uses the same monotonic clock as text, so the report's elapsed time is now
        // minus startedAt.
        recognition.reset(SystemClock.elapsedRealtime())
        running = true
        stopReason = ""
    }

    fun stop(reason: String) {
        running = false
        stopReason = reason
    }

    /**
     * One clock read and one snapshot of each source are taken up front, so the counters, ages and
     * elapsed time all refer to the same instant.
     */
    fun text(context: Context): String {
        val now = SystemClock.elapsedRealtime()
        val recognitionSnapshot = recognition.snapshot(now)
        val synthesisSnapshot = SpeechJournal.ledger.snapshot()
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return buildString {
            append("ТИТРИК $versionName · ")
            append(if (running) "ЧИТАЕТ" else "ПАУЗА").append(" · ")
            // A startedAt of 0 counts as never started and prints zero elapsed; for example,
            // startedAt 5000 and now 65000 pass 60000 ms to seconds.
            append(LiveDiagnosticReport.seconds(
                if (recognitionSnapshot.startedAt != 0L) now - recognitionSnapshot.startedAt else 0L
            )).append('\n')
            append("Устройство: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}; ")
            append("Android ${android.os.Build.VERSION.RELEASE} API ${android.os.Build.VERSION.SDK_INT}; ")
            append("ABI ${android.os.Build.SUPPORTED_ABIS.joinToString()}; uptime=$now\n")
            // last is null before any frame is processed; the safe calls then print "null" for the
            // ROI size and filter, while the dialogue counts fall back to 0.
            val recognizer = recognitionSnapshot.last
            append("OCR ROI=${recognizer?.width}x${recognizer?.height}; ")
            append("accepted_camera=${recognitionSnapshot.accepted}; ")
            append("filtered_frames=${recognitionSnapshot.filteredFrames}; ")
            append("last_error=${recognitionSnapshot.lastError}; ")
            append("filter=${recognizer?.filterInfo}\n")
            append("Camera zoom=${zoomRatio}x\n")
            append("Реплики в кадре: ${recognizer?.dialogueBlocks ?: 0}; ")
            append("новых в очереди: ${recognizer?.newDialogues ?: 0}; ")
            append("уже учтено: ${recognizer?.retainedDialogues ?: 0}. ")
            append("Каждый говорящий отслеживается отдельно.\n")
            append("Цензура: ${VoicePreferences(context).censorMode}\n")
            append("Запрет повтора после завершения: ${VoicePreferences(context).repeatCooldownSeconds}с; только совпадение полного текста без подписи/пунктуации/лишних пробелов. Приблизительные и укороченные совпадения не блокируются.\n")
            // environment takes its own snapshot with a fresh clock read, so its figures can lag
            // this report's now by a few milliseconds.
            append(
                LiveDiagnosticReport.rows(
                    recognitionSnapshot,
                    synthesisSnapshot,
                    environment(context),
                    now,
                ).joinToString("\n")
            )
            append("\nУверенность OCR ≠ точность/процент найденных реплик. ")
            append("Текст % = доля обработанных кадров.\n")
            append("Q = все незавершённые, включая звук; Σ = с запуска процесса. ")
            append("Ген — означает, что чистое время расчёта неизвестно. ")
            append("Старт TTS = от отправки до onStart, не чистая генерация.\n")
            append("Длина: Unicode-символы (с пробелами), буквы, слова/числа ")
            append("(дефисное слово считается одним). Модельные токены RuVoice ")
            append("неизвестны и не оцениваются. ↻ = повторно принятый одинаковый текст с тем же именем среди последних 128 вариантов; ")
            append("блок = повторы ещё незавершённой реплики, остановленные камерой.\n")
            append("Кадр (после фильтра): ")
            // Text frames show the parsed display text and Uncertain frames show their raw text;
            // any other observation, or none, prints a dash.
            append(recognizer?.observation?.let {
                when (it) {
                    is Observation.Text -> it.dialogue.displayText
                    is Observation.Uncertain -> it.text
                    else -> "—"
                }
            } ?: "—").append('\n')
            append("До фильтра: ").append(recognizer?.raw.orEmpty()).append('\n')
            append("Остановка: ").append(stopReason).append('\n')
            // HistoryLimit only labels the header; what history() returns is decided by the
            // ledger.
            append("Последние $HistoryLimit завершённых и все незавершённые реплики:\n")
            SpeechJournal.ledger.history().forEach { record ->
                val textLayout = TextMetrics.of(record.text)
                val spokenLayout = TextMetrics.of(record.spoken)
                append("#${record.id} ${record.state.label} ")
                // Age uses the same now as the header, so ages and elapsed time are consistent.
                append("age=${now - record.acceptedAt}ms ")
                append("engine=${record.engine} voice=${record.voice} rate=${record.rate}")
                append(" ocr=${record.ocrMs}")
                append(" confirm=${record.confirmationMs}")
                append(" gen=${record.generationMs}")
                append(" submit=${record.generationAt}")
                append(" play=${record.playbackAt}")
                append(" end=${record.finishedAt}")
                append(" gap=${record.gapMs}")
                append(" repeat_of=${record.repeatOf}")
                append(" occurrence=${record.occurrence}")
                append(" text_size=$textLayout tts_size=$spokenLayout\n")
                append(record.text).append('\n')
                // The detail line is added only when it has content.
                if (record.detail.isNotEmpty()) append(record.detail).append('\n')
            }
        }
    }

    /**
     * Derives report fields from the latest observation, the current game profile and the ledger,
     * falling back to configured preferences when nothing is active.
     */
    fun environment(context: Context): LiveDiagnosticReport.Environment {
        val preferences = VoicePreferences(context)
        val recognizer = recognition.snapshot(SystemClock.elapsedRealtime()).last
        // Text frames give their last block or else the whole dialogue, and Uncertain text is
        // re-parsed for its last block. Null means no speaker, which later yields a dash role and
        // an empty voice.
        val dialogue = when (val observation = recognizer?.observation) {
            is Observation.Text -> observation.blocks.lastOrNull() ?: observation.dialogue
            is Observation.Uncertain -> DialogueParser.blocks(observation.text).lastOrNull()
            else -> null
        }
        val role = preferences.roleFor(dialogue?.speaker)
        val profile = GameProfiles(context).current()
        val archiveVoiceEnabled = ProfessionalVoiceCatalog(context).enabled(profile)
        val ledger = SpeechJournal.ledger.snapshot().lines
        // Prefer the line now playing for this game, else the first unfinished one.
        val activeLine = ledger
            .filter { it.gameId == profile.id && it.engine.isNotBlank() }
            .firstOrNull { it.state == SpeechLedger.State.PLAYING }
            ?: ledger
                .filter { it.gameId == profile.id && it.engine.isNotBlank() }
                .firstOrNull { it.finishedAt == null }
        // The fallback order is archive voice, then the online provider, then an explicit engine
        // package, and finally the engine of the latest ledger line for this game.
        val engine = when {
            archiveVoiceEnabled -> "archive.opus"
            preferences.onlineSpeech -> preferences.onlineProvider.engineId
            !preferences.enginePackage.isNullOrBlank() -> preferences.enginePackage.orEmpty()
            else -> ledger.lastOrNull { it.gameId == profile.id && it.engine.isNotBlank() }?.engine.orEmpty()
        }
        // A playing or unfinished line's engine always overrides the configured one.
        val resolvedEngine = activeLine?.engine ?: engine
        // The Supertonic label with a worker count is shown only when no engine is known and
        // neural speech is on.
        val engineName = when {
            archiveVoiceEnabled && resolvedEngine == "synelia.tiny.voca" -> "Tiny · запасной"
            resolvedEngine.isBlank() && preferences.neural ->
                "Supertonic ${preferences.neuralWorkers}п"
            else -> speechEngineTitle(resolvedEngine)
        }
        // Comparing with true turns the no-dialogue null into false.
        val neutralActive = dialogue?.let {
            preferences.usesNeutral(it.speaker)
        } == true
        // The active line's voice wins. Otherwise the voice is empty when there is no dialogue or
        // archive or online speech is in use.
        val voiceName = activeLine?.voice ?: when {
            dialogue == null || archiveVoiceEnabled || preferences.onlineSpeech -> ""
            preferences.neural -> "S${preferences.neuralVoiceFor(dialogue.speaker)}"
            else -> preferences.voiceIdFor(dialogue.speaker).orEmpty()
        }
        // The model name is cut to 22 characters to keep the row short.
        val audio = "${android.os.Build.MODEL.take(22)}/A${android.os.Build.VERSION.RELEASE}"
        val mode = if (OcrPreferences(context).adapted) "GTA" else "Ориг"
        // The rate is read straight from the "synelia" preferences under "rate", defaulting to 1.
        val rate = context.getSharedPreferences("synelia", android.content.Context.MODE_PRIVATE)
            .getFloat("rate", 1f)
        // Neutral is checked before female, so a neutral speaker never shows Ж; any role other
        // than FEMALE shows М.
        val visibleRole = when {
            dialogue == null -> "—"
            neutralActive -> "Нейтр."
            role == VoiceRole.FEMALE -> "Ж"
            else -> "М"
        }
        return LiveDiagnosticReport.Environment(
            audio,
            engineName,
            mode,
            rate,
            running,
            dialogue?.speaker.orEmpty(),
            visibleRole,
            voiceName,
            OcrPreferences(context).ignorePinkObjectives,
            preferences.repeatCooldownSeconds,
        )
    }

    /**
     * The same 128 also appears as a literal in the legend text above.
     */
    private const val HistoryLimit = 128
}
