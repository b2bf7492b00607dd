/*
 * Turns dialogue lines into synthesized speech: each text is censored into a plan, queued in
 * LiveSpeechPipeline, rendered by SupertonicRuntime, written as a 16-bit mono WAV in the cache and
 * played by a MediaPlayer. The pipeline is given prepare, play, cancel and queueChanged as
 * callbacks, and this class reports back to it through audioReady, finished and failed.
 * Per-request state lives in a Job keyed by request id, and its active flag is checked in the
 * callbacks so late results for a cancelled job are dropped and their files deleted. WAV writing
 * runs on one background thread, while player and status handling are posted to the main looper.
 */
package ru.synelia.speech

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.Voice
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import ru.synelia.core.CensoredSpeech
import ru.synelia.core.Dialogue
import ru.synelia.core.LiveSpeechPipeline
import ru.synelia.core.NeuralVoices
import ru.synelia.core.VoiceRole

/**
 * onState receives the ready flag with a status text, and onEvent receives one NeuralEvent per
 * stage of each request.
 */
class NeuralSpeechOutput(
    private val context: Context,
    private val onState: (Boolean, String) -> Unit,
    private val onEvent: (NeuralEvent) -> Unit = {},
) : SpeechOutput {
    // Set only when a playback completes naturally and play had already built metrics for that
    // job.
    var lastMetrics: NeuralMetrics? = null
        private set

    // Value carried by each pipeline request; speed is rate clamped to 0.5–2, and the plan's parts
    // are passed on to the renderer.
    private data class Utterance(
        val text: String,
        val sid: Int,
        val speed: Float,
        val steps: Int,
        val traceId: Long,
        val plan: CensoredSpeech,
    )

    private data class RenderedSpeechInfo(
        val speechSamples: Int,
        val generationMs: Long,
        val durationMs: Long,
    )

    // Mutable state for one request from prepare until cancel; active is atomic because the render
    // callbacks and the preparation thread read it.
    private class Job(
        val request: LiveSpeechPipeline.Request<Utterance>,
    ) {
        val active = AtomicBoolean(true)
        var cancelGeneration: (() -> Unit)? = null
        var file: File? = null
        var player: MediaPlayer? = null
        var audio: RenderedSpeechInfo? = null
        var metrics: NeuralMetrics? = null
        /**
         * Set by queueChanged while more requests wait and the next one is ready; it is never
         * cleared, so the job keeps its catch-up tempo.
         */
        var catchUp = false
        var playing = false
        var startedAt = 0L
        /**
         * Hold what the player reports after new playback params are applied, not the requested
         * values.
         */
        var speed = 1f
        var pitch = 1f
        /**
         * Once applying playback params throws, the job stops retrying and plays at normal speed.
         */
        var tempoUnavailable = false
        /**
         * Marks natural completion; cancel then defers the release to a later main-loop turn and
         * does not journal the job as cancelled.
         */
        var completed = false
    }

    private val prefs = VoicePreferences(context)
    private val main = Handler(Looper.getMainLooper())
    // A single thread, so WAV files are written one at a time in submission order.
    private val preparation = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "synelia-audio-prepare") }
    private val jobs = mutableMapOf<Long, Job>()
    private var closed = false
    private var ready = false
    // Elapsed-realtime of the last natural completion; used to measure the gap before the next
    // phrase, and cleared by stop.
    private var lastEndedAt: Long? = null
    private val pipeline = LiveSpeechPipeline(
        ::prepare,
        ::play,
        ::cancel,
        ::queueChanged,
    )

    // Passed to spokenText to decide whether the speaker's name is spoken.
    var skipSpeaker: Boolean = true

    // Clamped to 0.5–2 when an utterance is built, so 3.0 is queued as 2.0.
    var rate: Float = 1.0f

    // Posts a loading status, then reports readiness once the models load; on error, the hint
    // depends on whether more than one generator is configured.
    init {
        main.post {
            if (!closed) onState(ready, "Загружаю экспериментальные нейроголоса…")
        }
        SupertonicRuntime.prepare(context) { error ->
            main.post {
                if (closed) return@post
                ready = error == null
                if (error == null) {
                    onState(true, summary())
                } else {
                    SpeechDiagnostics.record(context, "neural_load_error", detail = error::class.java.simpleName)
                    onState(
                        false,
                        if (prefs.neuralWorkers > 1) {
                            "Не удалось подготовить модели. Выберите 1 генератор в настройках озвучки."
                        } else {
                            "Нейроголоса недоступны. Выберите озвучку Android в настройках голосов."
                        },
                    )
                }
            }
        }
    }

    override fun speak(dialogue: Dialogue) {
        // Reuse the dialogue's trace id, or record the dialogue in the journal now.
        val trace = dialogue.traceId ?: SpeechJournal.ledger.accept(dialogue)
        // The trace is failed rather than dropped so the journal entry does not stay open.
        if (!ready || closed) {
            SpeechJournal.ledger.fail(trace, "Нейроголос не готов")
            return
        }
        offerVoice(dialogue.spokenText(skipSpeaker), prefs.neuralVoiceFor(dialogue.speaker), trace)
    }

    private fun offer(text: String, role: VoiceRole) {
        offerVoice(text, prefs.neuralVoice(role))
    }

    // Without a trace id, a journal entry is created from the text alone; an empty censorship plan
    // is journaled as finished and never queued.
    private fun offerVoice(text: String, sid: Int, traceId: Long? = null) {
        val trace = traceId ?: SpeechJournal.ledger.accept(Dialogue(text, null, text))
        val plan = Censorship.plan(context, text)
        SpeechJournal.ledger.route(trace, "supertonic", "supertonic-$sid", rate, plan.displayText)
        if (plan.empty) {
            SpeechJournal.ledger.finish(trace, "Пропущено цензурой")
            return
        }
        pipeline.offer(
            Utterance(
                text = text,
                sid = sid,
                speed = rate.coerceIn(0.5f, 2f),
                steps = prefs.neuralSteps,
                traceId = trace,
                plan = plan,
            ),
            now(),
        )
    }

    /** Stops the queue and speaks a trimmed sample with the role's voice. */
    fun preview(role: VoiceRole, text: String): Boolean {
        if (!ready || closed) return false
        // Keeps at most 450 characters after trimming, so a 600-character sample is cut to its
        // first 450.
        val clean = text.trim().take(450)
        if (clean.isBlank()) {
            onState(true, "Введите текст для проверки голоса.")
            return false
        }
        // The queue is cleared first so the sample plays next instead of waiting behind queued
        // speech.
        stop()
        offer(clean, role)
        return true
    }

    override fun stop() {
        pipeline.clear()
        lastEndedAt = null
    }

    // stop runs while closed is still false, so cancelled jobs still emit their CANCEL events;
    // shutdown then accepts no new WAV tasks.
    override fun close() {
        if (closed) return
        stop()
        closed = true
        preparation.shutdown()
    }

    // Refreshes the status line; while a job plays, a newly set catchUp is applied at once through
    // applyTempo.
    private fun queueChanged(current: LiveSpeechPipeline.Request<Utterance>?, waiting: Int) {
        if (closed) return
        val active = current?.let { jobs[it.id] }
        if (active != null) {
            if (waiting > 0 && pipeline.nextIsReady()) active.catchUp = true
            if (active.playing) applyTempo(active)
            onState(ready, "${if (active.playing) "Озвучиваю целиком" else "Готовлю реплику целиком"} · в очереди: $waiting")
        } else {
            if (ready) onState(true, summary())
        }
    }

    // The job's active flag serves as the renderer's cancel check, and the returned cancel
    // function is stored for cancel.
    private fun prepare(request: LiveSpeechPipeline.Request<Utterance>) {
        val job = Job(request).also { jobs[request.id] = it }
        emit(NeuralEventKind.PREPARE, job)
        val utterance = request.value
        job.cancelGeneration = SupertonicRuntime.render(
            context,
            utterance.text,
            utterance.sid,
            utterance.speed,
            utterance.steps,
            job.active::get,
            { audio ->
                if (job.active.get()) preparation.execute {
                    // Activity is checked again on this thread and once more on the main thread
                    // after writing, so a file finished after cancellation is deleted.
                    var file: File? = null
                    try {
                        if (!job.active.get()) return@execute
                        file = newAudioFile(context)
                        writeWave(file, audio)
                        // Holds the written file as a non-null value for the posted lambda; inside
                        // this block it shadows the ready property.
                        val ready = file
                        main.post {
                            if (!job.active.get() || closed) {
                                ready.delete()
                            } else {
                                job.file = ready
                                // Duration is sample count times 1000 over the sample rate, e.g.
                                // 48,000 samples at 24,000 Hz give 2000 ms.
                                job.audio = RenderedSpeechInfo(audio.speechSamples, audio.generationMs, audio.pcm.size.toLong() * 1000L / audio.sampleRate)
                                preparePlayer(job)
                            }
                        }
                    } catch (error: Exception) {
                        // Removes a partially written file before the failure is reported.
                        file?.delete()
                        main.post { if (job.active.get() && !closed) generationFailed(job, error) }
                    }
                }
            },
            { error -> main.post { if (job.active.get() && !closed) generationFailed(job, error) } },
            { progress ->
                val eventAt = now()
                main.post {
                    if (job.active.get() && !closed) {
                        SpeechJournal.ledger.generating(utterance.traceId, progress)
                        emit(NeuralEventKind.COMPUTE, job, eventAt)
                    }
                }
            },
            utterance.plan.parts,
        )
    }

    // Prepares asynchronously; the prepared callback only tells the pipeline the audio is ready,
    // and play starts it when the pipeline calls back.
    private fun preparePlayer(job: Job) {
        try {
            val player = MediaPlayer().also { job.player = it }
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            player.setOnPreparedListener {
                if (!job.active.get() || closed) return@setOnPreparedListener
                SpeechJournal.ledger.ready(job.request.value.traceId, job.audio?.generationMs, job.audio?.durationMs)
                emit(NeuralEventKind.READY, job)
                pipeline.audioReady(job.request.id)
            }
            // lastEndedAt is set before pipeline.finished so the next play can measure its handoff
            // gap from this end.
            player.setOnCompletionListener {
                if (job.active.get() && !closed) {
                    job.completed = true
                    job.playing = false
                    lastEndedAt = now()
                    SpeechJournal.ledger.finish(job.request.value.traceId)
                    emit(NeuralEventKind.FINISH, job)
                    job.metrics?.let {
                        lastMetrics = it
                        onState(ready, it.label())
                    }
                    pipeline.finished(job.request.id)
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { _, what, extra ->
                if (job.active.get() && !closed) {
                    generationFailed(job, IllegalStateException("MediaPlayer $what/$extra"))
                }
                true
            }
            // The stream is closed right after setDataSource; the player keeps its own reference
            // to the descriptor.
            checkNotNull(job.file).let { source ->
                FileInputStream(source).use { input -> player.setDataSource(input.fd) }
            }
            player.prepareAsync()
        } catch (error: Exception) {
            generationFailed(job, error)
        }
    }

    // Start delay is startedAt minus observedAt. The handoff gap counts only if the request was
    // observed before the previous phrase ended: previous end 10,000, observed 9,500, started
    // 10,120 gives 120 ms; observed at 10,500 gives null.
    private fun play(request: LiveSpeechPipeline.Request<Utterance>) {
        val job = jobs[request.id] ?: return
        try {
            val player = checkNotNull(job.player)
            player.start()
            job.playing = true
            job.startedAt = now()
            val audio = checkNotNull(job.audio)
            job.metrics = NeuralMetrics(
                job.startedAt - request.observedAt,
                audio.generationMs,
                audio.speechSamples,
                lastEndedAt?.let { previous -> if (request.observedAt <= previous) job.startedAt - previous else null },
            )
            SpeechJournal.ledger.playing(request.value.traceId, job.metrics?.handoffMs)
            emit(NeuralEventKind.PLAY, job)
            applyTempo(job, initial = true)
            // Refreshes the status line so it reports playing rather than preparing.
            queueChanged(request, pipeline.waitingCount())
        } catch (error: Exception) {
            generationFailed(job, error)
        }
    }

    // Target speed is 1.5 only when auto catch-up is enabled and the job is flagged, else 1.0;
    // pitch stays at 1 so faster speech keeps the same voice pitch.
    private fun applyTempo(job: Job, initial: Boolean = false) {
        val targetSpeed = if (prefs.autoCatchUp && job.catchUp) 1.5f else 1.0f
        if (!job.tempoUnavailable && job.speed != targetSpeed) {
            try {
                val player = checkNotNull(job.player)
                player.playbackParams = PlaybackParams().setPitch(1f).setSpeed(targetSpeed)
                job.speed = player.playbackParams.speed
                job.pitch = player.playbackParams.pitch
                // The journal gets the effective rate, utterance speed times player speed, e.g.
                // 1.2 × 1.5 = 1.8.
                SpeechJournal.ledger.route(job.request.value.traceId, "supertonic", "supertonic-${job.request.value.sid}", job.request.value.speed * job.speed)
                emit(NeuralEventKind.TEMPO, job)
                return
            } catch (error: RuntimeException) {
                job.tempoUnavailable = true
                SpeechDiagnostics.record(context, "tempo_unavailable", job.request.id.toString(), error::class.java.simpleName)
                Log.w("SyneliaSpeech", "Keeping complete normal playback", error)
            }
        }
        // On the first call a TEMPO event is emitted even without a change, so each playback
        // reports its starting tempo exactly once.
        if (initial) emit(NeuralEventKind.TEMPO, job)
    }

    // Removing the job from jobs first makes later play or queue callbacks for this id find
    // nothing; listeners are detached before release so no callback fires on a released player.
    private fun cancel(request: LiveSpeechPipeline.Request<Utterance>) {
        val job = jobs.remove(request.id) ?: return
        job.active.set(false)
        job.cancelGeneration?.invoke()
        val player = job.player
        val file = job.file
        player?.setOnCompletionListener(null)
        player?.setOnErrorListener(null)
        player?.setOnPreparedListener(null)
        job.player = null
        job.file = null
        if (job.completed) {
            main.post {
                player?.release()
                file?.delete()
            }
        } else {
            player?.release()
            file?.delete()
        }
        if (!job.completed) {
            SpeechJournal.ledger.cancel(job.request.value.traceId, "Очередь остановлена")
            emit(NeuralEventKind.CANCEL, job)
        }
    }

    // pipeline.failed lets the queue move on to the next phrase while this one is journaled as
    // failed.
    private fun generationFailed(job: Job, error: Throwable) {
        Log.e("SyneliaSpeech", "Cannot prepare/play phrase", error)
        SpeechDiagnostics.record(context, "neural_error", job.request.id.toString(), error.message ?: "")
        SpeechJournal.ledger.fail(job.request.value.traceId, error.message ?: error::class.java.simpleName)
        pipeline.failed(job.request.id)
        onState(
            ready,
            "Ошибка одной реплики · очередь продолжается · сохраните отчёт в настройках",
        )
    }

    // Does nothing after close; the event's duration is 0 until the rendered audio is known.
    private fun emit(kind: NeuralEventKind, job: Job, at: Long = now()) {
        if (closed) return
        SpeechDiagnostics.record(
            context,
            "neural_${kind.name.lowercase()}",
            job.request.id.toString(),
            "trace=${job.request.value.traceId} sid=${job.request.value.sid} " +
                "chars=${job.request.value.text.length} speed=${job.speed} " +
                "generation_ms=${job.audio?.generationMs} gap_ms=${job.metrics?.handoffMs}",
        )
        onEvent(
            NeuralEvent(
                job.request.id,
                kind,
                job.request.value.text,
                at,
                job.speed,
                job.pitch,
                job.audio?.durationMs ?: 0L,
            ),
        )
    }

    // Writes a 44-byte PCM header for mono 16-bit audio (byte rate sampleRate × 2, block align 2),
    // then the samples. For 24,000 samples the data chunk is 48,000 bytes and the RIFF size is
    // 48,036.
    private fun writeWave(file: File, audio: RenderedSpeech) {
        val dataLength = audio.pcm.size * 2
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray())
        header.putInt(36 + dataLength)
        header.put("WAVEfmt ".toByteArray())
        header.putInt(16)
        header.putShort(1)
        header.putShort(1)
        header.putInt(audio.sampleRate)
        header.putInt(audio.sampleRate * 2)
        header.putShort(2)
        header.putShort(16)
        header.put("data".toByteArray())
        header.putInt(dataLength)
        file.outputStream().buffered().use { output ->
            output.write(header.array())
            val buffer = ByteBuffer.allocate(8_192).order(ByteOrder.LITTLE_ENDIAN)
            for (sample in audio.pcm) {
                // The buffer size is even, so it is flushed only when completely full, and the
                // remainder is written after the loop.
                if (buffer.remaining() < 2) {
                    output.write(buffer.array(), 0, buffer.position())
                    buffer.clear()
                }
                buffer.putShort(sample)
            }
            if (buffer.position() > 0) output.write(buffer.array(), 0, buffer.position())
        }
    }

    private fun summary(): String {
        return "Нейрорежим · экспериментальный · реплики по порядку"
    }

    // The stored sid is used directly as an index into availableVoices.
    fun selectedVoice(role: VoiceRole): Voice = availableVoices[prefs.neuralVoice(role)]

    fun selectedNeutralVoice(): Voice = availableVoices[prefs.neutralNeuralVoice()]

    // Maps the voice back to its position by name; require throws IllegalArgumentException when
    // that position, including -1 for an unknown name, is not in NeuralVoices.ids.
    fun selectNeutralVoice(voice: Voice) {
        val sid = availableVoices.indexOfFirst { it.name == voice.name }
        require(sid in NeuralVoices.ids)
        stop()
        prefs.setNeutralNeuralVoice(sid)
        if (ready) onState(true, summary())
    }

    // Voices are read from the preferences for each line, so there is nothing to reload.
    fun refreshVoice() = Unit

    fun voicesFor(role: VoiceRole): List<Voice> {
        // The first five voices are female, the rest male.
        return if (role == VoiceRole.FEMALE) availableVoices.take(5) else availableVoices.drop(5)
    }

    fun label(voice: Voice): String {
        // An unknown voice yields -1, which is passed to NeuralVoices.label as it is.
        val sid = availableVoices.indexOfFirst { it.name == voice.name }
        return NeuralVoices.label(sid)
    }

    fun selectVoice(role: VoiceRole, voice: Voice) {
        val sid = availableVoices.indexOfFirst { it.name == voice.name }
        require(sid in NeuralVoices.ids)
        stop()
        prefs.setNeuralVoice(role, sid)
        if (ready) onState(true, summary())
    }

    // Unlike selectVoice, an unknown voice returns false here instead of throwing.
    fun previewVoice(voice: Voice, text: String): Boolean {
        val sid = availableVoices.indexOfFirst { it.name == voice.name }
        if (!ready || closed || sid < 0) return false
        val clean = text.trim().take(450)
        if (clean.isBlank()) {
            onState(true, "Введите текст для проверки голоса.")
            return false
        }
        stop()
        offerVoice(clean, sid)
        return true
    }

    // One ru-RU voice per id, named with the same supertonic-id form used when routing journal
    // entries.
    val availableVoices: List<Voice> = NeuralVoices.ids.map { sid ->
        Voice("supertonic-$sid", Locale("ru", "RU"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
    }

    // Elapsed-realtime is monotonic and keeps counting in deep sleep, so the differences used in
    // metrics stay valid.
    private fun now(): Long = SystemClock.elapsedRealtime()

    companion object {
        private val cacheLock = Any()
        private var cacheCleaned = false

        // Synchronized and kept in the companion because files are created from the preparation
        // thread, and the cleanup flag is shared by every instance in the process.
        fun newAudioFile(context: Context): File {
            synchronized(cacheLock) {
                val directory = File(context.cacheDir, "speech").apply { mkdirs() }
                if (!cacheCleaned) {
                    // Once per process, delete leftover utterance files; other cache files stay.
                    directory.listFiles()
                        ?.filter { file -> file.name.startsWith("utterance-") && file.extension == "wav" }
                        ?.forEach(File::delete)
                    cacheCleaned = true
                }
                // createTempFile gives each utterance a unique name in the speech directory.
                return File.createTempFile("utterance-", ".wav", directory)
            }
        }
    }
}
