/*
 * Plays dialogue lines aloud. Each line goes either to a prerecorded OGG line from the current
 * game's voice package, read from phone storage or streamed from a server, or to speech rendered
 * by the built-in Tiny synthesizer. speak() picks the route and blocks OCR repeats of a line
 * already voiced. offerArchived() and offer() wrap the result in a Clip and queue it in
 * LiveSpeechPipeline. The pipeline then calls prepare(), play() and cancel(). Slow work runs on
 * one background thread, and its results are posted back to the main looper. Each posted result is
 * dropped if the job was cancelled, the output was closed, or the archive key changed in the
 * meantime.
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
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import ru.synelia.core.CensorMode
import ru.synelia.core.Dialogue
import ru.synelia.core.LiveSpeechPipeline
import ru.synelia.core.RepeatMatcher
import ru.synelia.core.SpeechPart
import ru.synelia.core.VoiceRole
import ru.synelia.data.CharacterProfiles
import ru.synelia.data.GameProfile
import ru.synelia.data.GameProfiles
import ru.synelia.data.VoiceVariant
import ru.synelia.data.VoiceVariants

/**
 * onState gets the current ready flag with each status message. The archive catalog can be passed
 * in and otherwise is built from the context.
 */
class TinySpeechOutput(
    private val context: Context,
    private val onState: (Boolean, String) -> Unit,
    private val archive: ProfessionalVoiceCatalog = ProfessionalVoiceCatalog(context)
) : SpeechOutput {
    /**
     * A clip is a recording when archiveId is set. Local recordings carry archiveFile, streamed
     * ones carry remoteLine and remoteGame together, and Tiny clips carry the censored parts to
     * render.
     */
    data class Clip(
        val text: String,
        val voice: String,
        val speed: Float,
        val pitch: Float,
        val volume: Float,
        val trace: Long,
        val parts: List<SpeechPart>,
        val archiveId: String? = null,
        val archiveFile: File? = null,
        val remoteLine: ArchiveLine? = null,
        val remoteGame: GameProfile? = null
    )

    /**
     * Holds a player for the recording expected next. prepared is set by the async listener, and
     * only while this object is still the current preload.
     */
    private class Preload(
        val id: String,
        val file: File,
        val player: MediaPlayer,
        var prepared: Boolean = false
    )

    private val prefs = VoicePreferences(context, voiceEngineOverride = "synelia.tiny.voca")
    private val games = GameProfiles(context)
    private val main = Handler(Looper.getMainLooper())
    /**
     * All index loads, line downloads and WAV writes share this one thread, so they run one at a
     * time in submit order.
     */
    private val files = Executors.newSingleThreadExecutor { Thread(it, "synelia-tiny-wave") }
    var ready = false
        private set
    var canRetry = false
        private set
    private var tinyPrepared = false
    private var archiveIndex: ArchiveIndex? = null
    private var archiveLoading = false
    private var archiveError: String? = null
    private var archiveGame = ""
    private var archiveVersion = -1
    private var archiveStreaming = false
    private var previousArchive: String? = null
    private var previousArchiveAt = 0L
    private var previousArchiveReading = ""
    /**
     * Ids of recordings queued in the pipeline. An id is removed in cancel(), and while it is here
     * offerArchived() will not queue it again.
     */
    private val pendingArchive = mutableSetOf<String>()
    /**
     * Maps a recording id to the elapsedRealtime at which its playback completed. It drives the
     * replay cooldown and the check for a line that just finished.
     */
    private val heardArchive = LinkedHashMap<String, Long>()
    /**
     * Filled in prepare() and emptied in cancel(), keyed by pipeline request id.
     */
    private val jobs = mutableMapOf<Long, Job>()
    private var preload: Preload? = null
    /**
     * Completion time of the last clip. play() reports the silence since then, and stop() resets
     * it.
     */
    private var endedAt: Long? = null
    private var closed = false
    var skipSpeaker = true
    var rate = 1f
    /**
     * The trailing lambda is the pipeline's status callback. A null request means nothing is
     * active, so the general status message is shown.
     */
    private val pipeline = LiveSpeechPipeline<Clip>(
        prepare = ::prepare,
        play = ::play,
        cancel = ::cancel
    ) { request, pending ->
        if (ready && !closed) {
            publish(
                when {
                    request == null -> readyMessage()
                    request.value.archiveId != null -> {
                        val source = if (request.value.remoteLine != null) "с сервера" else "с телефона"
                        "OGG $source · очередь: $pending"
                    }
                    archiveGame.isNotEmpty() -> "Запасной голос Tiny · очередь: $pending"
                    else -> "Tiny · очередь: $pending"
                }
            )
        }
    }

    /**
     * The index load and the Tiny model load run in parallel. The runtime callback is handled on
     * the main thread, ignored after close(), and a load error turns on canRetry.
     */
    init {
        loadArchive()
        TinyRuntime.prepare(context) { error ->
            main.post {
                if (closed) return@post
                tinyPrepared = error == null
                canRetry = error != null
                if (error != null) {
                    SpeechDiagnostics.record(context, "tiny_load_error", detail = error.message.orEmpty())
                }
                updateReady()
            }
        }
    }

    private val variants get() = VoiceVariants(context, "synelia.tiny.voca")
    /**
     * Built-in voices plus one Voice per custom variant whose base voice exists. A variant with an
     * unknown base is dropped, and the list is rebuilt on every access.
     */
    val availableVoices get() = TinyEngine.voices + variants.all().mapNotNull { v -> TinyEngine.voices.firstOrNull { it.name == v.base }?.let { v.voice(it) } }
    private fun publish(message: String) = onState(ready, message)
    /**
     * Branches are checked in order, so a Tiny load failure hides every archive state, and an
     * index still loading hides a Tiny model that is not yet prepared.
     */
    private fun readyMessage() = when {
        canRetry -> "Не удалось загрузить Tiny. Нажмите «Повторить»."
        archiveLoading -> "Загружаю индекс профессиональной озвучки…"
        !tinyPrepared -> "Загружаю встроенные голоса…"
        archiveIndex != null -> "${if (archiveStreaming) "Сервер" else "Телефон"} · ${archiveIndex!!.entries.size} реплик OGG"
        archiveError != null -> archiveError!!
        archiveGame.isNotEmpty() -> if (archive.fallback(archiveGame)) {
            "Пакет ещё не скачан · запасной голос"
        } else {
            "Скачайте пакет профессиональной озвучки"
        }
        else -> "Встроенные голоса готовы · ${availableVoices.size}"
    }

    private fun updateReady() {
        // An archive error does not block readiness; only Tiny preparation and an index still
        // loading do.
        ready = tinyPrepared && !archiveLoading
        publish(readyMessage())
    }

    fun refreshVoice() {
        if (closed) return
        loadArchive()
        updateReady()
    }

    /**
     * Disabling the archive resets all its state. The same game, catalog generation and streaming
     * mode make the call a no-op. A new game or mode clears the queue and shows loading. If only
     * the generation changed, the old index keeps serving and ready stays as it is until the new
     * index arrives.
     */
    private fun loadArchive(profile: GameProfile = games.current()) {
        val game = profile.id
        val version = ProfessionalVoiceCatalog.generation.get()
        val streaming = archive.streamed(game)
        if (!archive.enabled(profile)) {
            if (archiveGame.isNotEmpty()) ProfessionalPreview.last = null
            archiveIndex = null; archiveGame = ""; archiveLoading = false; archiveError = null
            previousArchive = null; clearPreload(); return
        }
        if (game == archiveGame && version == archiveVersion && streaming == archiveStreaming) return
        if (game != archiveGame || streaming != archiveStreaming) {
            pipeline.clear(); archiveIndex = null; archiveLoading = true; previousArchive = null
            ProfessionalPreview.last = null
            heardArchive.clear(); clearPreload()
        }
        archiveGame = game; archiveVersion = version; archiveStreaming = streaming; archiveError = null
        files.execute {
            val loaded = runCatching { if (streaming) archive.streamIndex(profile) else archive.read(game) }
            main.post {
                // A newer loadArchive() call may have moved the key on. In that case this result
                // is stale and is thrown away.
                if (closed || archiveGame != game || archiveVersion != version ||
                    archiveStreaming != streaming) return@post
                archiveIndex = loaded.getOrNull()
                archiveError = loaded.exceptionOrNull()?.let { "OGG с сервера · ${it.message ?: "пакет недоступен"}" }
                archiveLoading = false
                updateReady()
            }
        }
    }

    /**
     * Uses the saved voice for the role, or else the Tiny default. first() throws if that default
     * is missing from availableVoices.
     */
    fun selectedVoice(role: VoiceRole): Voice { val all=availableVoices; return all.firstOrNull{it.name==prefs.voiceId(role)}?: all.first{it.name==TinyEngine.default(role)} }
    /**
     * Without a saved neutral voice, this falls back to the voice of the role held in
     * prefs.fallback.
     */
    fun selectedNeutralVoice(): Voice { val all = availableVoices; return all.firstOrNull { it.name == prefs.neutralVoiceId() } ?: selectedVoice(prefs.fallback) }

    /**
     * A variant is matched by the role of its base speaker, so custom variants show up under the
     * same role as their base voice.
     */
    fun voicesFor(role: VoiceRole): List<Voice> = availableVoices.filter { voice ->
        val base=variants.find(voice.name)?.base?:voice.name
        TinyEngine.speakers.firstOrNull{it.id==base}?.role==role
    }

    fun label(voice:Voice):String=variants.find(voice.name)?.let{"${it.title} · свой вариант"}?:TinyEngine.label(voice.name)

    /**
     * require() throws IllegalArgumentException for a voice not in availableVoices. The queue is
     * stopped before the choice is saved.
     */
    fun selectVoice(role:VoiceRole,voice:Voice){require(availableVoices.any{it.name==voice.name});stop();prefs.setVoice(role,voice.name);refreshVoice()}
    fun selectNeutralVoice(voice: Voice) { require(availableVoices.any { it.name == voice.name }); stop(); prefs.setNeutralVoice(voice.name); refreshVoice() }

    /**
     * A line counts as censored if either its caption or its text has any match. CensorMode.OFF
     * never censors.
     */
    private fun censored(line: ArchiveLine): Boolean {
        val mode = prefs.censorMode
        return mode != CensorMode.OFF &&
            (Censorship.plan(context, line.caption, mode).matches > 0 ||
                Censorship.plan(context, line.text, mode).matches > 0)
    }

    /**
     * Returns null unless an index is loaded, the output is ready, the game matches and confidence
     * is at least 82. The previous recording is used as context only if it started 0 to 10000 ms
     * ago. The returned function captures this index. It maps a dialogue to a copy carrying the
     * archive caption and id, or to null when the line is unconfirmed, has no local file while not
     * streaming, or is censored.
     */
    internal fun cameraConfirmation(
        game: String,
        confidence: Int,
        now: Long
    ): ((Dialogue) -> Dialogue?)? {
        val index = archiveIndex ?: return null
        if (closed || !ready || game != archiveGame || confidence < 82) return null
        val previous = previousArchive?.takeIf { now - previousArchiveAt in 0..10000 }
        return { dialogue ->
            index.confirmObserved(dialogue, previous, confidence)
                ?.takeIf { archiveStreaming || archive.file(game, it).isFile }
                ?.takeIf { !censored(it) }
                ?.let { line ->
                    dialogue.copy(
                        "${line.speaker}: ${line.caption}",
                        line.speaker,
                        line.caption,
                        archiveId = line.id
                    )
                }
        }
    }

    override fun speak(dialogue: Dialogue) {
        // A dialogue that already has a trace keeps it, so the journal follows one line across
        // routes.
        val trace = dialogue.traceId ?: SpeechJournal.ledger.accept(dialogue)
        if (!ready || closed) { SpeechJournal.ledger.fail(trace, "Встроенный голос ещё не готов"); return }
        val latest = games.current()
        // The archive route is taken only for dialogue from the game that is current right now.
        if (archive.enabled(latest) && dialogue.gameId == latest.id) {
            // This may restart loading. archiveIndex can then be null, and the line falls back
            // with the reason package_missing.
            loadArchive(latest)
            val index = archiveIndex
            val speakerNames = dialogue.speaker?.let {
                CharacterProfiles(context, latest.id).find(it)?.names
            }.orEmpty()

            // Предыдущая запись остаётся кандидатом на повтор, пока она недавно началась,
            // ждёт в очереди или только что доиграла.
            val now = SystemClock.elapsedRealtime()
            // Example: the previous line started 5000 ms ago, is not queued, and finished 1000 ms
            // ago. It stays a candidate through the heard check, although the 3500 ms start window
            // has passed.
            var predecessor = previousArchive?.takeIf {
                now - previousArchiveAt <= 3500 ||
                    it in pendingArchive ||
                    heardArchive[it]?.let { heard -> now - heard <= 1500 } == true
            }?.let { index?.entries?.get(it) }

            val archiveId = dialogue.archiveId
            val matched = if (archiveId != null) {
                // Запись, подтверждённая камерой, берётся из индекса напрямую.
                index?.entries?.get(archiveId)
            } else {
                index?.match(dialogue, previousArchive, speakerNames)
            }

            if (matched != null) {
                // The line is blocked only when the match is the predecessor itself and
                // RepeatMatcher finds nothing between the previous reading and this text.
                if (matched.id != predecessor?.id ||
                    RepeatMatcher.match(previousArchiveReading, dialogue.text) != null
                ) {
                    predecessor = null
                }
            } else if (index != null) {
                // With no direct match, the text is looked for among the predecessor and every
                // queued recording. A hit means it is another OCR reading of one of them.
                predecessor = index.findOccurrence(
                    listOfNotNull(predecessor?.id) + pendingArchive,
                    dialogue,
                    speakerNames
                )
            } else {
                predecessor = null
            }
            if (predecessor != null) {
                SpeechDiagnostics.record(
                    context, "archive_repeat_blocked", trace.toString(),
                    detail = "recording=${predecessor.id}", text = dialogue.text
                )
                SpeechJournal.ledger.cancel(
                    trace,
                    "Вариант OCR уже озвученной записи"
                )
                return
            }
            val line = matched
            // Точный матч, но без аудио или заблокирован цензурой — падаем на fallback.
            val playable = line != null && !censored(line)
            // offerArchived() returns false only when the local audio file is missing. That case
            // falls through to the fallback below.
            if (line != null && playable) {
                checkNotNull(index)
                if (offerArchived(latest, line, index, trace, dialogue.text)) return
            }
            // A camera-confirmed line is never voiced by Tiny. If its recording cannot be played,
            // the line is dropped.
            if (dialogue.archiveId != null) {
                SpeechDiagnostics.record(context, "archive_confirmed_unavailable", trace.toString())
                SpeechJournal.ledger.cancel(trace, "Подтверждённая запись недоступна")
                return
            }
            // Once the fallback voice speaks, the archive context is stale, so repeat detection
            // and the preview start over.
            previousArchive = null
            ProfessionalPreview.last = null
            clearPreload()
            // Без разрешённого запасного голоса реплика отменяется.
            if (!archive.fallback(latest.id)) {
                SpeechJournal.ledger.cancel(trace, "Готовой реплики нет")
                return
            }
            // audio_missing is left for a matched, uncensored line whose file was absent.
            val reason = when {
                index == null -> "package_missing"
                line == null -> "line_unmatched"
                !playable -> "censorship"
                else -> "audio_missing"
            }
            SpeechDiagnostics.record(context, "archive_fallback", trace.toString(), reason)
        }
        // This also catches confirmed dialogue that reaches speak() after the archive was disabled
        // or the game changed.
        if (dialogue.archiveId != null) {
            SpeechJournal.ledger.cancel(trace, "Подтверждённая запись недоступна")
            return
        }
        val part = dialogue.spokenText(skipSpeaker)
        // The voice is chosen in order: the voice saved for this speaker, then the neutral voice
        // if the speaker uses it, then the voice of the speaker's role.
        val voice = availableVoices.firstOrNull { it.name == prefs.voiceIdFor(dialogue.speaker) }
            ?: if (prefs.usesNeutral(dialogue.speaker)) selectedNeutralVoice() else selectedVoice(prefs.roleFor(dialogue.speaker))
        offer(part, voice, trace)
    }

    /**
     * Returns true both when the recording is queued and when it is cancelled as already counted.
     * It returns false only when there is no local file.
     */
    private fun offerArchived(
        profile: GameProfile,
        line: ArchiveLine,
        index: ArchiveIndex,
        trace: Long,
        reading: String
    ): Boolean {
        val profileGame = archiveGame
        // The elvis belongs to the else branch, so streaming gives a null file without returning.
        val file = if (archiveStreaming) null else archive.file(profileGame, line).takeIf { it.isFile }
            ?: return false
        val now = SystemClock.elapsedRealtime()
        // Example: a cooldown of 30 s gives 30000 ms, so a line heard 20000 ms ago is cancelled
        // below. Entries are pruned at 300000 ms, so no cooldown can last longer than five
        // minutes.
        val replayLimit = prefs.repeatCooldownSeconds * 1000L
        // Забываем прослушанные записи старше пяти минут.
        heardArchive.entries.removeAll { now - it.value >= 300000 }
        if (line.id !in pendingArchive && (heardArchive[line.id] == null ||
                now - heardArchive[line.id]!! >= replayLimit)) {
            pendingArchive.add(line.id); previousArchive = line.id; previousArchiveAt = now; previousArchiveReading = reading
            // The following recording is offered for preview and preloading only if it can be
            // played.
            val next = index.next(line.id)?.takeIf {
                archiveStreaming || archive.file(profileGame, it).isFile
            }
            ProfessionalPreview.last = ProfessionalPreview.Observation(profileGame, line.id, next)
            // Recordings apply the user rate directly, clamped so that 2.5 becomes 2 and 0.3
            // becomes 0.5.
            val speed = rate.coerceIn(0.5f, 2f)
            SpeechDiagnostics.record(
                context, "archive_match", trace.toString(),
                detail = "recording=${line.id}", text = line.caption
            )
            SpeechJournal.ledger.route(
                trace, "archive.opus", line.speaker, speed, line.caption, line.id
            )
            pipeline.offer(Clip(
                text = line.caption, voice = line.speaker, speed = speed,
                pitch = 1f, volume = 1f, trace = trace, parts = emptyList(),
                archiveId = line.id, archiveFile = file,
                remoteLine = line.takeIf { archiveStreaming },
                remoteGame = profile.takeIf { archiveStreaming }
            ), now)
            // Streamed lines are not preloaded because they have no local file.
            if (!archiveStreaming) prepareNext(profileGame, next)
            return true
        }
        SpeechJournal.ledger.cancel(trace, "Готовая реплика уже учтена")
        return true
    }

    private fun clearPreload() {
        preload?.player?.release()
        preload = null
    }

    /**
     * Any older preload is released first. Nothing is preloaded for a recording that is already
     * queued, because that one gets its own player in prepare().
     */
    private fun prepareNext(game: String, line: ArchiveLine?) {
        clearPreload()
        if (line == null || line.id in pendingArchive) return
        val file = archive.file(game, line).takeIf { it.isFile } ?: return
        val player = runCatching { makePlayer() }.getOrNull() ?: return
        val current = Preload(line.id, file, player)
        preload = current
        try {
            player.setOnPreparedListener { if (preload === current) current.prepared = true }
            player.setOnErrorListener { _, _, _ -> if (preload === current) clearPreload(); true }
            // The stream is closed once setDataSource returns, and the player keeps its own
            // descriptor.
            FileInputStream(file).use { player.setDataSource(it.fd) }
            player.prepareAsync()
        } catch (_: Exception) { clearPreload() }
    }

    private fun makePlayer(): MediaPlayer = MediaPlayer().apply {
        setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
    }

    /**
     * Returns false when the output is not ready, the voice is unknown or the text is blank.
     * Otherwise it stops the queue and speaks at most 450 trimmed characters under a new trace.
     * override lets an unsaved variant be heard.
     */
    fun previewVoice(voice:Voice,text:String,override:VoiceVariant?=null):Boolean{if(!ready||closed||availableVoices.none{it.name==voice.name}||text.isBlank())return false;stop();val clean=text.trim().take(450);offer(clean,voice,SpeechJournal.ledger.accept(Dialogue(clean,null,clean)),override);return true}

    private fun offer(text:String,voice:Voice,trace:Long,override:VoiceVariant?=null){
        val variant=override?:variants.find(voice.name)
        val clean=Censorship.plan(context,text)
        // Example: rate 1.5 with a variant speed of 1.6 gives 2.4, which is clamped to 2.
        val speed=(rate*(variant?.speed?:1f)).coerceIn(0.5f,2f)
        SpeechJournal.ledger.route(trace,"synelia.tiny.voca",voice.name,speed,clean.displayText)
        // If censorship removes everything, the trace is finished, not failed, and nothing is
        // queued.
        if(clean.empty){SpeechJournal.ledger.finish(trace,"Пропущено цензурой");return}
        // The clip is queued under the base voice name, with the variant's pitch and volume taken
        // in here.
        pipeline.offer(Clip(text,variant?.base?:voice.name,speed,variant?.pitch?:1f,variant?.volume?:1f,trace,clean.parts),SystemClock.elapsedRealtime())
    }

    /**
     * There are three paths. A local recording goes straight to preparePlayer(). A streamed one is
     * downloaded on the file thread first. Tiny renders the speech, and the result is written to a
     * WAV file before the player is prepared.
     */
    private fun prepare(request: LiveSpeechPipeline.Request<Clip>) {
        val job = Job(request)
        jobs[request.id] = job
        request.value.archiveFile?.let {
            job.file = it
            preparePlayer(job, 0)
            return
        }
        request.value.remoteLine?.let { line ->
            val game = checkNotNull(request.value.remoteGame)
            files.execute {
                // A job cancelled while it waited in the executor skips the download.
                if (!job.active.get()) return@execute
                val started = SystemClock.elapsedRealtime()
                val downloaded = runCatching { archive.streamLine(game, line) }
                main.post {
                    if (!job.active.get() || closed) return@post
                    downloaded.fold(
                        onSuccess = { audio ->
                            preparePlayer(job, SystemClock.elapsedRealtime() - started, audio)
                        },
                        onFailure = { failed(job, it) }
                    )
                }
            }
            return
        }
        TinyRuntime.render(
            context, request.value.voice, request.value.parts, request.value.speed,
            request.value.pitch, { job.active.get() },
            {
                // The render start is reported on the main thread, and only while the job is still
                // active.
                main.post {
                    if (job.active.get()) {
                        SpeechJournal.ledger.generating(request.value.trace, 1)
                    }
                }
            },
            { rendered ->
                if (job.active.get()) files.execute {
                    var current: File? = null
                    runCatching {
                        if (!job.active.get()) return@execute
                        val directory = File(context.cacheDir, "tiny-speech").apply { mkdirs() }
                        // Each render gets a fresh temp WAV under cache/tiny-speech. cancel()
                        // deletes it later.
                        val output = File.createTempFile("tiny-", ".wav", directory)
                        current = output
                        writeWave(output, rendered)
                        main.post {
                            // A job cancelled while the file was being written leaves nothing
                            // behind.
                            if (closed || !job.active.get()) {
                                output.delete()
                            } else {
                                job.file = output
                                preparePlayer(job, rendered.generationMs)
                            }
                        }
                    }.onFailure { error ->
                        current?.delete()
                        main.post { if (job.active.get()) failed(job, error) }
                    }
                }
            },
            { error -> main.post { if (job.active.get()) failed(job, error) } }
        )
    }

    /**
     * If the preload was made for this exact recording and file, its player is taken over.
     * Otherwise a new player is made. Streamed audio is fed from memory through OggDataSource.
     */
    private fun preparePlayer(job: Job, generationMs: Long, remote: ByteArray? = null) {
        runCatching {
            // Подхватываем заранее подготовленный плеер, если он для этой же записи.
            val prepared = preload?.takeIf {
                it.id == job.request.value.archiveId && it.file == job.file
            }
            // The preload is detached so that clearPreload() cannot release a player the job now
            // owns.
            if (prepared != null) preload = null
            val player = prepared?.player ?: makePlayer()
            job.player = player
            val ready = {
                if (job.active.get() && !closed) {
                    SpeechJournal.ledger.ready(
                        job.request.value.trace,
                        generationMs,
                        player.duration.toLong()
                    )
                    SpeechDiagnostics.record(
                        context,
                        if (job.request.value.archiveId == null) "tiny_ready" else "archive_ready",
                        job.request.value.trace.toString(),
                        "generation_ms=$generationMs duration_ms=${player.duration}"
                    )
                    // The pipeline decides when the clip starts; play() is called later.
                    pipeline.audioReady(job.request.id)
                }
            }
            player.setOnPreparedListener { ready() }
            player.setOnCompletionListener {
                if (job.active.get() && !closed) {
                    job.completed = true
                    endedAt = SystemClock.elapsedRealtime()
                    job.request.value.archiveId?.let {
                        // The recording counts as heard only when it plays to the end.
                        heardArchive[it] = SystemClock.elapsedRealtime()
                    }
                    SpeechJournal.ledger.finish(job.request.value.trace)
                    pipeline.finished(job.request.id)
                }
            }
            player.setOnErrorListener { _, what, extra ->
                if (job.active.get()) failed(job, IllegalStateException("MediaPlayer $what/$extra"))
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            when {
                // A preload that has already finished preparing is ready at once. One still
                // preparing had its listener replaced above, so ready() runs when it finishes.
                prepared?.prepared == true -> ready()
                prepared != null -> Unit
                remote != null -> {
                    player.setDataSource(OggDataSource(remote))
                    player.prepareAsync()
                }
                else -> {
                    val source = checkNotNull(job.file)
                    FileInputStream(source).use { player.setDataSource(it.fd) }
                    player.prepareAsync()
                }
            }
        }.onFailure { failed(job, it) }
    }

    /**
     * A request with no job, because it was already cancelled, is ignored.
     */
    private fun play(request: LiveSpeechPipeline.Request<Clip>) {
        val job = jobs[request.id] ?: return
        runCatching {
            val player = checkNotNull(job.player)
            val clip = request.value
            player.setVolume(clip.volume, clip.volume)
            // Tiny clips play at 1× because their speed was applied during rendering. Recordings
            // get their speed here.
            player.playbackParams = PlaybackParams()
                .setSpeed(if (clip.archiveId == null) 1f else clip.speed)
                .setPitch(1f)
            player.start()
            SpeechJournal.ledger.playing(
                clip.trace, endedAt?.let { SystemClock.elapsedRealtime() - it }
            )
            SpeechDiagnostics.record(
                context,
                if (clip.archiveId == null) "tiny_play" else "archive_play",
                clip.trace.toString(),
                "voice=${clip.voice} rate=${clip.speed} pitch=${clip.pitch}"
            )
        }.onFailure { failed(job, it) }
    }

    private fun failed(job: Job, error: Throwable) {
        SpeechDiagnostics.record(
            context, "tiny_error", job.request.value.trace.toString(),
            detail = error.message.orEmpty()
        )
        SpeechJournal.ledger.fail(
            job.request.value.trace,
            error.message ?: "Ошибка Tiny"
        )
        // Marking the job completed makes cancel() defer the release and skip the cancel entry in
        // the journal.
        job.completed = true
        pipeline.failed(job.request.id)
        if (!closed) publish(
            "Ошибка одной реплики · очередь продолжается · подробности в логе"
        )
    }

    /**
     * Archive files are never deleted here, only Tiny WAVs. For a job that already finished or
     * failed, the player release waits for a later main-loop pass, and the trace is not cancelled
     * a second time.
     */
    private fun cancel(request: LiveSpeechPipeline.Request<Clip>) {
        val job = jobs.remove(request.id) ?: return
        job.active.set(false)
        request.value.archiveId?.let { pendingArchive.remove(it) }
        val player = job.player
        val file = job.file.takeIf { request.value.archiveId == null }
        player?.apply {
            setOnCompletionListener(null)
            setOnErrorListener(null)
            setOnPreparedListener(null)
        }
        if (job.completed) {
            main.post {
                player?.release()
                file?.delete()
            }
        } else {
            player?.release()
            file?.delete()
            SpeechJournal.ledger.cancel(request.value.trace, "Очередь остановлена")
        }
    }

    /**
     * Only the status preview is reset, not the archive index, so speech can resume right away.
     */
    override fun stop() {
        if (archiveGame.isNotEmpty()) ProfessionalPreview.last = null
        pipeline.clear()
        endedAt = null
        previousArchive = null
        clearPreload()
    }

    /**
     * Repeated calls do nothing. Background tasks already queued still run, but their posted
     * results check closed and stop.
     */
    override fun close() {
        if (closed) return
        stop()
        closed = true
        files.shutdown()
    }

    /**
     * Writes a 44-byte header for mono 16-bit little-endian PCM, followed by the samples, through
     * an 8192-byte buffer. Example: one second at 22050 Hz is 22050 samples, a data size of 44100,
     * a RIFF size of 44136 and a byte rate of 44100.
     */
    private fun writeWave(target:File,audio:RenderedSpeech){val data=audio.pcm.size*2;val header=ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);header.put("RIFF".toByteArray()).putInt(36+data);header.put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(audio.sampleRate).putInt(audio.sampleRate*2).putShort(2).putShort(16);header.put("data".toByteArray()).putInt(data);target.outputStream().buffered().use { out -> out.write(header.array());val pcm=ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);audio.pcm.forEach{sample->if(pcm.remaining()<2){out.write(pcm.array(),0,pcm.position());pcm.clear()};pcm.putShort(sample)};if(pcm.position()>0)out.write(pcm.array(),0,pcm.position()) }}
    /**
     * Holds one request's state. active is atomic because the render and file threads read it
     * after cancel() clears it on the main thread.
     */
    class Job(val request: LiveSpeechPipeline.Request<Clip>) {
        val active = AtomicBoolean(true)
        var file: File? = null
        var player: MediaPlayer? = null
        var completed = false
    }
}
