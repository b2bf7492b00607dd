/*
 * Speaks dialogue lines by playing 24 kHz mono 16-bit PCM streamed from CommunityApi, or a ready
 * OGG recording from the voice archive when a line matches. Clips are queued on the main thread in
 * pending and current, then played one at a time on the single output executor. For VOXCPM clips
 * with one text part, the rendering pool can fetch the next clip into a BufferedPcm while the
 * current one plays. Cancellation is cooperative: cancelClip marks a clip and disconnects its HTTP
 * connection, and worker loops call checkActive to throw CancellationException. Workers report
 * back through main-thread posts that check current === clip, so stale workers cannot change queue
 * state.
 */
package ru.synelia.speech

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import ru.synelia.community.CommunityApi
import ru.synelia.community.CommunityError
import ru.synelia.core.CensorTone
import ru.synelia.core.Dialogue
import ru.synelia.core.SpeechPart
import ru.synelia.core.VoiceRole
import ru.synelia.data.GameProfile
import ru.synelia.data.GameProfiles

/**
 * The state callback receives status text for the user; every call here passes true as its first
 * argument.
 */
class OnlineSpeechOutput(private val context: Context, private val state: (Boolean, String) -> Unit) : SpeechOutput {
    companion object {
        const val ID = "elevenlabs.live"
        private const val SAMPLE_RATE = 24_000
        private const val MAX_PCM_BYTES = 2_500_000

        /**
         * Raises the rate to at least 1.5 only when catch-up is enabled, two or more clips are
         * waiting and the current audio is fully available. For example, rate 1.2 with 3 waiting
         * gives 1.5, while rate 1.8 stays 1.8 because the rate is never lowered.
         */
        internal fun queuedPlaybackRate(
            rate: Float,
            waiting: Int,
            complete: Boolean,
            enabled: Boolean,
        ): Float = if (enabled && waiting >= 2 && complete) maxOf(rate, 1.5f) else rate

        /**
         * `shl` binds looser than arithmetic, so this computes ((min * speed) / 2 + 1) * 2, an
         * even byte count that keeps whole 16-bit samples. For example, min 3840 and speed 1.5
         * give 5760 / 2 = 2880, plus 1 is 2881, shifted to 5762. A speed of 1 or less keeps the
         * minimum unchanged.
         */
        internal fun pcmBufferBytes(minBytes: Int, maxSpeed: Float): Int =
            if (maxSpeed > 1f) (minBytes * maxSpeed).toInt() / 2 + 1 shl 1 else minBytes
    }

    private val api = CommunityApi(context)
    private val games = GameProfiles(context)
    private val prefs = VoicePreferences(context)
    private val archive = ProfessionalVoiceCatalog(context)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Three executors share the work: output plays one clip at a time, rendering runs up to two
     * PCM downloads ahead of playback, and connections serialises warm-up checks.
     */
    private val output = Executors.newSingleThreadExecutor()
    private val rendering = Executors.newFixedThreadPool(2)
    private val connections = Executors.newSingleThreadExecutor()
    /**
     * pending, current, closed and captureSession are read and changed on the main thread; workers
     * only touch them inside main.post blocks.
     */
    private val pending = ArrayDeque<Clip>()
    private var current: Clip? = null
    private var closed = false
    private var captureSession = 0L
    private var captureConnected = false
    /**
     * Re-checks the connection while a capture is connected; checkConnection posts it again 45 s
     * later, so it repeats until captureConnected turns false or the callbacks are removed.
     */
    private val heartbeat = Runnable { if (captureConnected) checkConnection(captureSession) }

    /**
     * Mirrors pending.size for the output thread, which reads it during playback to decide on
     * catch-up speed without touching the deque.
     */
    @Volatile
    private var waitingCount = 0
    /**
     * Id of the last archive line played, passed to ArchiveIndex.match as context; it is reset
     * whenever the archive source changes.
     */
    private var previousRecording: String? = null
    private var archiveSource: ArchiveSource? = null
    private var archiveIndex: ArchiveIndex? = null
    var rate: Float = 1f
    var skipSpeaker: Boolean = true

    init {
        main.post {
            // Skipped if playback has already taken over the status line or the output was closed
            // before the post ran.
            if (!closed && current == null) state(true, "${prefs.onlineProvider.title} · готово")
        }
    }

    /**
     * Starting a new session number makes any connection check still in flight for an older
     * session drop its result.
     */
    fun prepareCapture(onConnected: (String?) -> Unit) {
        main.removeCallbacks(heartbeat)
        captureConnected = false
        val session = ++captureSession
        checkConnection(session, onConnected)
    }

    /**
     * With onConnected null this is a heartbeat: it reports nothing, and only re-arms the 45 s
     * timer while the capture stays connected.
     */
    private fun checkConnection(session: Long, onConnected: ((String?) -> Unit)? = null) {
        if (closed) return
        connections.execute {
            val payload = JSONObject().put("provider", prefs.onlineProvider.id)
            val error = runCatching {
                // A response whose ready field is false fails the check and counts as an error,
                // the same as a network failure.
                check(api.request("/live-voice/warm", "POST", payload).getBoolean("ready"))
            }.exceptionOrNull()
            main.post {
                // Results for a closed output or a superseded session are dropped, so a slow reply
                // cannot revive an older capture.
                if (closed || session != captureSession) return@post
                if (onConnected != null) {
                    if (error != null) {
                        // Any non-CommunityError failure gets the generic message;
                        // captureConnected stays false, so no heartbeat is scheduled.
                        onConnected((error as? CommunityError)?.message ?: "Не удалось подключиться к онлайн-озвучке.")
                        return@post
                    }
                    captureConnected = true
                    onConnected(null)
                }
                if (captureConnected) main.postDelayed(heartbeat, 45_000)
            }
        }
    }

    override fun speak(dialogue: Dialogue) {
        enqueue(dialogue, "auto", prefs.preferReadyOgg)
    }

    /**
     * Stops and clears the queue first, so the preview plays at once; text longer than 450
     * characters is cut, and blank text plays nothing.
     */
    fun preview(text: String, emotion: String, role: VoiceRole?) {
        stop()
        val cleaned = text.trim().take(450)
        if (cleaned.isNotBlank()) {
            enqueue(Dialogue(cleaned, null, cleaned), emotion, false, preview = true, previewRole = role)
        }
    }

    private fun enqueue(
        dialogue: Dialogue,
        emotion: String,
        useReadyOgg: Boolean,
        preview: Boolean = false,
        previewRole: VoiceRole? = null,
    ) {
        // A dialogue that already has a trace id keeps it; otherwise the journal records it and
        // assigns a new one.
        val trace = dialogue.traceId ?: SpeechJournal.ledger.accept(dialogue)
        val spoken = dialogue.spokenText(skipSpeaker).trim().take(450)
        val speech = Censorship.plan(context, spoken)
        // The queue holds at most 24 waiting clips; later lines fail in the journal instead of
        // being queued.
        if (closed || pending.size >= 24) {
            SpeechJournal.ledger.fail(trace, "Очередь онлайн-озвучки заполнена")
            return
        }
        // Text parts with no letter or digit, such as bare punctuation, are dropped because there
        // is nothing to synthesise; beep parts are kept.
        val parts = speech.parts.filter { it !is SpeechPart.Text || it.value.any(Char::isLetterOrDigit) }
        if (parts.isEmpty()) {
            SpeechJournal.ledger.finish(trace, "Реплика пуста после обработки")
            return
        }
        val game = games.current()
        // The speaker name comes first, then the configured character aliases; names over 120
        // characters are dropped, duplicates removed, and at most 8 are sent.
        val names = (listOfNotNull(dialogue.speaker) + prefs.character(dialogue.speaker)?.names.orEmpty())
            .filter { it.length <= 120 }.distinct().take(8)
        // Anything other than MALE, including no role, is sent as female.
        val role = if ((previewRole ?: prefs.roleFor(dialogue.speaker)) == VoiceRole.MALE) "male" else "female"
        // The archive is tried only when ready OGG is wanted, the spoken text had no censorship
        // matches and the catalog is available for the game.
        val usedArchive = useReadyOgg && speech.matches == 0 && ProfessionalVoiceCatalog.availableFor(game)
        // The catalog generation and capture session are part of the data class's equality, so a
        // new generation or a stop makes playRecording reload the index.
        val source = if (usedArchive) ArchiveSource(game, archive.streamed(game.id), ProfessionalVoiceCatalog.generation.get(), captureSession) else null
        val provider = prefs.onlineProvider
        val clip = Clip(
            trace,
            game.catalogId ?: game.title,
            names,
            role,
            parts,
            rate.coerceIn(.5f, 2f),
            emotion,
            provider,
            dialogue,
            source,
            provider == OnlineVoiceProvider.VOXCPM && (preview || prefs.voxcpmFullBuffer),
            preview,
        )
        // The engine id is left empty here; play routes the clip again with the provider's engine
        // id once synthesis starts.
        SpeechJournal.ledger.route(trace, "", names.firstOrNull() ?: role, clip.rate, speech.displayText)
        pending.addLast(clip)
        waitingCount = pending.size
        next()
        prefetch()
    }

    /**
     * Prefetches only the head of the queue, and only while a clip is playing. prepare ignores
     * clips that already have a buffer, so calling this repeatedly is harmless.
     */
    private fun prefetch() {
        val active = current ?: return
        val next = pending.peekFirst() ?: return
        // The active clip's request id is used as a link only when it is itself buffered and its
        // request has started, so the service can order the two requests.
        val after = active.requestId.takeIf { active.buffered != null && it.isNotEmpty() }
        // Until the active clip has opened its audio or finished buffering, the next clip is
        // fetched only as a linked request; without a request id it waits for a later call.
        if (!active.canPrefetch && active.buffered?.complete != true) {
            after?.let { prepare(next, true, it) }
            return
        }
        prepare(next, true)
    }

    /**
     * Posted to the main thread because canPrefetch is read there; a cancelled clip or a closed
     * output leaves the flag unset.
     */
    private fun permitPrefetch(clip: Clip) {
        main.post {
            if (!clip.cancelled && !closed) {
                clip.canPrefetch = true
                if (current === clip) prefetch()
            }
        }
    }

    private fun prepare(clip: Clip, prefetched: Boolean = false, after: String? = null) {
        // Only VOXCPM clips with a single text part and no archive source are buffered ahead; the
        // buffer is attached before the task runs, so a second call returns at once.
        if (clip.provider != OnlineVoiceProvider.VOXCPM || clip.buffered != null || clip.archive != null) return
        val text = clip.parts.singleOrNull() as? SpeechPart.Text ?: return
        val buffer = BufferedPcm()
        clip.buffered = buffer
        rendering.execute {
            val error = runCatching { stream(clip, text.value, buffer::add, prefetched, after) }.exceptionOrNull()
            // A failure is stored in the buffer so that BufferedPcm.play throws it on the output
            // thread, where readParts can retry a rejected prefetch.
            buffer.finish(error)
            // On success the next queued clip may now be prefetched, linked to this one.
            if (error == null) main.post { if (current === clip) prefetch() }
        }
    }

    /**
     * previousFinishedAt is the end time of the previous clip, used only to log the gap between
     * clips; it is null after a failure or at the start.
     */
    private fun next(previousFinishedAt: Long? = null) {
        if (closed || current != null) return
        val clip = pending.pollFirst() ?: return
        waitingCount = pending.size
        current = clip
        // Starts the clip's own download (for eligible VOXCPM clips) in parallel with the output
        // thread, which then reads from that buffer.
        prepare(clip)
        state(true, "Онлайн-озвучка · фраз в очереди: ${pending.size}")
        output.execute {
            val error = runCatching { play(clip, previousFinishedAt) }.exceptionOrNull()
            val finishedAt = SystemClock.elapsedRealtime()
            main.post {
                // If stop cleared or replaced current, this clip's result is ignored; the journal
                // was already updated by cancelClip.
                if (current !== clip) return@post
                current = null
                if (error == null) {
                    SpeechJournal.ledger.finish(clip.trace)
                    state(true, "${prefs.onlineProvider.title} · готово")
                } else if (error is CancellationException) {
                    SpeechJournal.ledger.cancel(clip.trace, "Воспроизведение остановлено")
                } else {
                    val message = if (error is CommunityError) error.message.orEmpty() else "Не удалось воспроизвести онлайн-озвучку."
                    SpeechDiagnostics.record(context, "online_failure", clip.trace.toString(), "rid=${clip.requestId} error=${error.javaClass.simpleName}")
                    SpeechJournal.ledger.fail(clip.trace, message)
                    state(true, message)
                    // Codes 401, 402 and 403 cancel everything still queued, since later requests
                    // would be refused the same way.
                    if ((error as? CommunityError)?.code in listOf(401, 402, 403)) {
                        clearPending(message)
                    }
                }
                next(if (error == null) finishedAt else null)
                prefetch()
            }
        }
    }

    /**
     * Catch-up speed applies only to VOXCPM clips outside previews, when the user enabled it.
     */
    private fun catchUpEnabled(clip: Clip): Boolean =
        clip.provider == OnlineVoiceProvider.VOXCPM && !clip.preview && prefs.autoCatchUp

    private fun recordCatchUp(clip: Clip, waiting: Int, speed: Float) {
        SpeechDiagnostics.record(
            context,
            "online_catchup",
            clip.trace.toString(),
            "rid=${clip.requestId} provider=${clip.provider.id} waiting=$waiting base_rate=${clip.rate} rate=$speed",
        )
    }

    /**
     * Tries the archive first; playRecording returns false when no recording can be used, and the
     * clip then falls through to online synthesis.
     */
    private fun play(clip: Clip, previousFinishedAt: Long?) {
        clip.checkActive()
        val started = SystemClock.elapsedRealtime()
        if (clip.archive != null && playRecording(clip, started)) return
        main.post {
            if (current === clip) {
                SpeechJournal.ledger.route(clip.trace, clip.provider.engineId, clip.names.firstOrNull() ?: clip.role, clip.rate)
                SpeechJournal.ledger.generating(clip.trace)
            }
        }
        // In full-buffer mode, speech and beeps are collected into memory up to MAX_PCM_BYTES
        // before any sound is played.
        val preloaded = if (clip.waitForComplete) ByteArrayOutputStream().also { collected ->
            val store: (ByteArray, Int) -> Unit = { bytes, length ->
                if (collected.size() + length > MAX_PCM_BYTES) {
                    throw IOException("Live PCM exceeds its size limit")
                }
                collected.write(bytes, 0, length)
            }
            readParts(clip, store, store)
        }.toByteArray() else null
        clip.checkActive()
        val min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) throw IOException("PCM output unavailable")
        val catchUp = catchUpEnabled(clip)
        // Sized for the fastest speed catch-up could reach (waiting 2, complete), so raising the
        // speed later does not starve the track; without catch-up this is the clip's own rate.
        val bufferBytes = pcmBufferBytes(min, queuedPlaybackRate(clip.rate, 2, complete = true, catchUp))
        val audio = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(bufferBytes)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        var rendered = 0
        var firstAudioAt = 0L
        var currentRate = clip.rate
        fun write(bytes: ByteArray, length: Int, speech: Boolean) {
            clip.checkActive()
            // Read on every chunk, so clips queued during playback can speed up the current one.
            val waitingNow = waitingCount
            val targetRate = queuedPlaybackRate(
                clip.rate,
                waitingNow,
                preloaded != null || clip.buffered?.complete == true,
                catchUp,
            )
            // Speed only ever rises during a clip; the first chunk sets the starting speed when no
            // raise is needed.
            if (targetRate > currentRate) {
                audio.playbackParams = PlaybackParams().setSpeed(targetRate).setPitch(1f)
                currentRate = targetRate
                recordCatchUp(clip, waitingNow, targetRate)
                main.post {
                    if (current === clip) {
                        SpeechJournal.ledger.route(clip.trace, clip.provider.engineId, clip.names.firstOrNull() ?: clip.role, targetRate)
                    }
                }
            } else if (rendered == 0) {
                audio.playbackParams = PlaybackParams().setSpeed(currentRate).setPitch(1f)
            }
            // Logged on the first speech chunk only; beep chunks do not count as the start of
            // online audio.
            if (speech && !clip.onlineStarted) {
                clip.onlineStarted = true
                SpeechDiagnostics.record(
                    context,
                    "online_play",
                    clip.trace.toString(),
                    "rid=${clip.requestId} provider=${clip.provider.id} rate=$currentRate mode=${if (clip.waitForComplete) "full" else "stream"}",
                )
            }
            // The track starts on the first chunk, and the time since play began is reported as
            // the time to first audio.
            if (rendered == 0) {
                audio.play()
                firstAudioAt = SystemClock.elapsedRealtime()
                val firstMs = firstAudioAt - started
                previousFinishedAt?.let { finished ->
                    val gap = firstAudioAt - finished
                    SpeechDiagnostics.record(
                        context,
                        "online_handoff",
                        clip.trace.toString(),
                        "rid=${clip.requestId} provider=${clip.provider.id} gap_ms=$gap buffered=${clip.buffered != null} ready=${clip.buffered?.complete == true}",
                    )
                }
                main.post { if (current === clip) { SpeechJournal.ledger.ready(clip.trace, firstMs); SpeechJournal.ledger.playing(clip.trace, null) } }
            }
            var offset = 0
            while (offset < length) {
                clip.checkActive()
                // A blocking write can return fewer bytes than asked, so the loop continues from
                // the offset and checks for cancellation between writes.
                val count = audio.write(bytes, offset, length - offset, AudioTrack.WRITE_BLOCKING)
                if (count <= 0) throw IOException("PCM write failed")
                offset += count
                rendered += count
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, VOXCPM tracks start after at most 1200 frames (50 ms at
                // 24 kHz) or the whole buffer if smaller; other providers start after one frame.
                audio.setStartThresholdInFrames(if (clip.provider == OnlineVoiceProvider.VOXCPM) minOf(audio.bufferSizeInFrames, SAMPLE_RATE / 20) else 1)
            }
            val underrunBase = audio.underrunCount
            preloaded?.let { write(it, it.size, true) } ?: readParts(clip, { bytes, length -> write(bytes, length, true) }) { bytes, length -> write(bytes, length, false) }
            // Frames are counted before any padding, so the wait below covers only real audio:
            // 48000 bytes give 24000 frames, one second at 24 kHz.
            val frames = rendered / 2
            if (rendered == 0) throw IOException("Empty PCM audio")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Pad with silence so older devices start playing a short clip.
                if (rendered < bufferBytes) write(ByteArray(bufferBytes - rendered), bufferBytes - rendered, false)
            }
            // The deadline is set after the last write; if the play head does not reach the last
            // frame within 5 s, playback counts as stalled.
            val deadline = SystemClock.elapsedRealtime() + 5_000
            while (audio.playbackHeadPosition < frames) {
                clip.checkActive()
                if (SystemClock.elapsedRealtime() >= deadline) throw IOException("PCM playback stalled")
                Thread.sleep(15)
            }
            SpeechDiagnostics.record(
                context,
                "online_finish",
                clip.trace.toString(),
                "rid=${clip.requestId} play_ms=${SystemClock.elapsedRealtime() - firstAudioAt} audio_ms=${frames * 1000L / SAMPLE_RATE} rate=$currentRate underrun=${audio.underrunCount - underrunBase}",
            )
        } finally {
            // The track is released on every exit, including cancellation and write failures.
            audio.release()
        }
    }

    /**
     * Speech and tone chunks go to separate callbacks so the caller can tell them apart; in
     * full-buffer mode both go to the same store.
     */
    private fun readParts(
        clip: Clip,
        writeSpeech: (ByteArray, Int) -> Unit,
        writeTone: (ByteArray, Int) -> Unit,
    ) {
        clip.parts.forEach { part ->
            clip.checkActive()
            when (part) {
                is SpeechPart.Text -> {
                    val buffered = clip.buffered
                    // Without a buffer the text is streamed live; with one, playback waits on the
                    // prefetched packets.
                    if (buffered == null) stream(clip, part.value, writeSpeech) else {
                        try {
                            buffered.play(clip, writeSpeech)
                        } catch (error: PrefetchRejected) {
                            // The cause is always a CommunityError because PrefetchRejected
                            // accepts only that type.
                            val rejected = error.cause as CommunityError
                            SpeechDiagnostics.record(context, "online_prefetch_retry", clip.trace.toString(), "rid=${clip.requestId} code=${rejected.code}")
                            // A refused prefetch is retried as a normal live request, with a new
                            // request id.
                            stream(clip, part.value, writeSpeech)
                        }
                    }
                }
                SpeechPart.Beep -> {
                    // The tone's 16-bit samples are packed little-endian, the same byte order as
                    // the streamed PCM, so both can go to the same AudioTrack.
                    val samples = CensorTone.pcm(SAMPLE_RATE).let { tone ->
                        ByteBuffer.allocate(tone.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
                            tone.forEach(::putShort)
                        }.array()
                    }
                    writeTone(samples, samples.size)
                }
            }
        }
    }

    /**
     * Marks a refused prefetch request, so readParts can retry it live instead of failing the
     * clip.
     */
    private class PrefetchRejected(cause: CommunityError) : IOException(cause)

    /**
     * Returns true only after a recording has played to the end. It returns false when no index,
     * no matching line or no file is available, when the caption or text contains censored words,
     * or when setup fails before playback.
     */
    private fun playRecording(clip: Clip, started: Long): Boolean {
        val selected = checkNotNull(clip.archive)
        /**
         * The index is loaded only when the source differs from the last one (game, origin,
         * generation or session); a failed load leaves it null, and every clip then falls back to
         * synthesis.
         */
        if (selected != archiveSource) {
            archiveSource = selected
            previousRecording = null
            archiveIndex = runCatching {
                if (selected.fromServer) archive.streamIndex(selected.game) else archive.read(selected.game.id)
            }.getOrNull()
        }
        clip.checkActive()
        val index = archiveIndex ?: return false
        val line = index.match(clip.dialogue, previousRecording, clip.names.toSet()) ?: return false
        /**
         * A recording whose caption or text contains censored words is not used; synthesis can
         * play beeps in its place.
         */
        if (Censorship.plan(context, line.caption).matches > 0 || Censorship.plan(context, line.text).matches > 0) return false
        val finished = CountDownLatch(1)
        val failed = AtomicBoolean()
        val player = MediaPlayer()
        // Once playback has begun, errors are no longer answered by falling back to synthesis.
        var playing = false
        return try {
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            player.setOnCompletionListener { finished.countDown() }
            player.setOnErrorListener { _, _, _ -> failed.set(true); finished.countDown(); true }
            if (!selected.fromServer) {
                val file = archive.file(selected.game.id, line)
                if (!file.isFile) return false
                // The stream is closed after setDataSource returns; the player keeps using the
                // file descriptor it was given.
                FileInputStream(file).use { player.setDataSource(it.fd) }
            } else {
                player.setDataSource(OggDataSource(archive.streamLine(selected.game, line)))
            }
            clip.checkActive()
            player.prepare()
            // An error reported during prepare means the recording cannot be used, so synthesis
            // takes over.
            if (failed.get()) return false
            clip.checkActive()
            val duration = player.duration.toLong()
            // From here on, any failure is thrown as a playback error instead of switching to
            // synthesis, since audio has been heard.
            playing = true
            val firstMs = SystemClock.elapsedRealtime() - started
            val waiting = waitingCount
            val playbackRate = queuedPlaybackRate(
                clip.rate,
                waiting,
                complete = true,
                enabled = catchUpEnabled(clip),
            )
            player.playbackParams = PlaybackParams().setSpeed(playbackRate).setPitch(1f)
            player.start()
            if (playbackRate > clip.rate) recordCatchUp(clip, waiting, playbackRate)
            // A recording is never prefetched, so the next queued clip may start downloading now.
            permitPrefetch(clip)
            main.post {
                if (current === clip) {
                    SpeechJournal.ledger.route(clip.trace, "archive.opus", line.speaker, playbackRate, line.caption, line.id)
                    SpeechJournal.ledger.ready(clip.trace, firstMs, duration)
                    SpeechJournal.ledger.playing(clip.trace, null)
                    state(true, if (selected.fromServer) "Готовая OGG · с сервера" else "Готовая OGG · с телефона")
                }
            }
            // Allows the scaled length, capped at 120 s, plus 5 s. For example, 6000 ms at rate
            // 1.5 gives 4000 + 5000 = 9000 ms.
            val deadline = SystemClock.elapsedRealtime() + (duration / playbackRate).toLong().coerceIn(0L, 120_000L) + 5_000
            while (!finished.await(40, TimeUnit.MILLISECONDS)) {
                clip.checkActive()
                if (SystemClock.elapsedRealtime() >= deadline) throw IOException("OGG playback stalled")
            }
            if (failed.get()) throw IOException("OGG playback failed")
            previousRecording = line.id
            true
        } catch (error: Exception) {
            // Cancellation always propagates; other errors fall back to synthesis only if playback
            // had not started.
            if (playing || error is CancellationException) throw error
            SpeechDiagnostics.record(context, "archive_fallback", clip.trace.toString(), "hybrid_audio_unavailable")
            false
        } finally {
            player.release()
        }
    }

    /**
     * prefetched and after are set only for downloads started ahead of playback; after links the
     * request to the clip playing before it.
     */
    private fun stream(clip: Clip, text: String, write: (ByteArray, Int) -> Unit, prefetched: Boolean = false, after: String? = null) {
        clip.checkActive()
        // A new id for every request, including retries, so logs and linked prefetches refer to
        // the request actually made.
        val requestId = UUID.randomUUID().toString()
        clip.requestId = requestId
        // Once this buffered clip has a request id, the next queued clip can be prefetched as a
        // linked request.
        if (clip.buffered != null) main.post { if (current === clip) prefetch() }
        val requestStarted = SystemClock.elapsedRealtime()
        SpeechDiagnostics.record(context, "online_request", clip.trace.toString(), "rid=$requestId provider=${clip.provider.id} rate=${clip.rate} chars=${text.length} ahead=$prefetched linked=${after != null}")
        val payload = JSONObject()
            .put("request_id", requestId)
            .put("game", clip.game)
            .put("speakers", JSONArray(clip.names))
            .put("role", clip.role)
            .put("text", text)
            .put("emotion", clip.emotion)
            .put("provider", clip.provider.id)
            .put("playback_rate", clip.rate)
            .put("prefetch", prefetched)
        after?.let { payload.put("after_request_id", it) }
        try {
            val audio = try {
                // The callback stores the open connection so that cancelClip can disconnect it
                // from another thread, and it checks for cancellation as soon as the connection
                // exists.
                api.liveSpeech(payload, prefetched) { clip.connection = it; clip.checkActive() }
            } catch (error: CommunityError) {
                // Only prefetch requests refused with 401, 403, 429 or 504 are wrapped, so that
                // the clip is retried live; other failures end the clip.
                if (prefetched && error.code in listOf(401, 403, 429, 504)) throw PrefetchRejected(error)
                throw error
            }
            audio.use {
                clip.checkActive()
                // Once the audio response is open, the next clip may be prefetched.
                if (clip.provider == OnlineVoiceProvider.VOXCPM && clip.parts.size == 1) permitPrefetch(clip)
                audio.credits?.let { credits -> main.post { if (current === clip) state(true, "Онлайн-озвучка · осталось кредитов: $credits") } }
                // An odd buffer size: after a carried byte at index 0, one read can still fill
                // 4096 more bytes.
                val buffer = ByteArray(4097)
                var offset = 0
                var firstPcmAt = 0L
                var lastPcmAt = 0L
                var totalPcm = 0
                var maxGap = 0L
                while (true) {
                    clip.checkActive()
                    val count = audio.input.read(buffer, offset, buffer.size - offset)
                    // A negative count is the end of the stream; a zero count simply reads again.
                    if (count < 0) break
                    if (count == 0) continue
                    val now = SystemClock.elapsedRealtime()
                    if (firstPcmAt == 0L) {
                        firstPcmAt = now
                        SpeechDiagnostics.record(context, "online_first_pcm", clip.trace.toString(), "rid=$requestId first_ms=${now - requestStarted}")
                    } else {
                        maxGap = maxOf(maxGap, now - lastPcmAt)
                    }
                    lastPcmAt = now
                    totalPcm += count
                    // The limit counts raw bytes received, the same bound used for full-buffer
                    // collection.
                    if (totalPcm > MAX_PCM_BYTES) throw IOException("Live PCM exceeds its size limit")
                    // Pass on whole 16-bit samples only; an odd trailing byte is kept for the next read.
                    val complete = (offset + count) and 1.inv()
                    if (complete > 0) write(buffer, complete)
                    offset = offset + count - complete
                    if (offset != 0) buffer[0] = buffer[complete]
                }
                // An odd total length means the stream ended inside a sample, which is treated as
                // a failed response.
                if (offset != 0) throw IOException("Incomplete PCM sample")
                SpeechDiagnostics.record(
                    context,
                    "online_pcm_complete",
                    clip.trace.toString(),
                    "rid=$requestId total_ms=${SystemClock.elapsedRealtime() - requestStarted} audio_ms=${totalPcm * 500L / SAMPLE_RATE} max_gap_ms=$maxGap",
                )
            }
        } finally {
            // Cleared so a later cancelClip does not disconnect a connection that has finished.
            clip.connection = null
        }
    }

    /**
     * The worker sees cancelled at its next checkActive; disconnecting on a separate thread keeps
     * network calls off the caller's thread while also unblocking a pending read.
     */
    private fun cancelClip(clip: Clip, reason: String) {
        clip.cancelled = true
        clip.connection?.let { connection -> Thread { runCatching { connection.disconnect() } }.start() }
        SpeechJournal.ledger.cancel(clip.trace, reason)
    }

    /**
     * waitingCount is zeroed first, so a playing clip stops considering catch-up at once.
     */
    private fun clearPending(reason: String) {
        waitingCount = 0
        while (pending.isNotEmpty()) cancelClip(pending.removeFirst(), reason)
    }

    /**
     * Also ends the capture session, so connection checks in flight are dropped and the archive
     * index is reloaded for the next clip. current is cleared so the output thread's result post
     * is ignored.
     */
    override fun stop() {
        captureConnected = false
        captureSession += 1
        main.removeCallbacks(heartbeat)
        clearPending("Очередь остановлена")
        current?.let { cancelClip(it, "Воспроизведение остановлено") }
        current = null
    }

    /**
     * closed is set after stop, and the executors are shut down, so no new clips or checks start;
     * tasks already submitted keep running until they notice cancellation.
     */
    override fun close() {
        if (closed) return
        stop()
        closed = true
        output.shutdown()
        rendering.shutdown()
        connections.shutdown()
    }

    private data class ArchiveSource(
        val game: GameProfile,
        val fromServer: Boolean,
        val version: Int,
        val session: Long,
    )

    /**
     * Hands PCM from a rendering thread to the output thread through a blocking queue; a final
     * packet with no bytes marks the end, carrying the error if the download failed.
     */
    private class BufferedPcm {
        private class Packet(val bytes: ByteArray?, val error: Throwable? = null)

        private val packets = LinkedBlockingQueue<Packet>()

        @Volatile
        var complete = false
            private set

        fun add(bytes: ByteArray, length: Int) {
            // The bytes are copied because the producer reuses its read buffer for the next chunk.
            packets.add(Packet(bytes.copyOf(length)))
        }

        fun finish(error: Throwable?) {
            packets.add(Packet(null, error))
            // complete turns true only on success, so catch-up and prefetch decisions treat a
            // failed download as unfinished.
            complete = error == null
        }

        fun play(clip: Clip, write: (ByteArray, Int) -> Unit) {
            while (true) {
                clip.checkActive()
                // Waits in 100 ms steps so that cancellation is noticed while no data is arriving.
                val packet = packets.poll(100, TimeUnit.MILLISECONDS) ?: continue
                // A stored failure is rethrown here, on the playing thread, so readParts can catch
                // a PrefetchRejected.
                packet.error?.let { throw it }
                val bytes = packet.bytes ?: return
                write(bytes, bytes.size)
            }
        }
    }

    private class Clip(
        val trace: Long,
        val game: String,
        val names: List<String>,
        val role: String,
        val parts: List<SpeechPart>,
        val rate: Float,
        val emotion: String,
        val provider: OnlineVoiceProvider,
        val dialogue: Dialogue,
        val archive: ArchiveSource?,
        val waitForComplete: Boolean,
        val preview: Boolean,
    ) {
        /**
         * Fields marked volatile are written and read from the main, output and rendering threads.
         */
        @Volatile
        var cancelled = false
        @Volatile
        var connection: HttpURLConnection? = null
        @Volatile
        var requestId = ""
        @Volatile
        var buffered: BufferedPcm? = null
        /**
         * onlineStarted is only used on the output thread; canPrefetch is only set inside a
         * main-thread post and read by prefetch.
         */
        var onlineStarted = false
        var canPrefetch = false

        /**
         * Called at each blocking step of playback and download, so cancellation ends them with
         * CancellationException, which next reports as a stop instead of a failure.
         */
        fun checkActive() {
            if (cancelled) throw CancellationException()
        }
    }
}
