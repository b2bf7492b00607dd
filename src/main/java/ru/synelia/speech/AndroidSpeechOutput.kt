/*
 * Picks one speech backend (online, built-in Tiny, neural or the platform system engine) from
 * stored preferences and the current game profile, then forwards speech, preview, voice selection
 * and settings calls to it. connect() closes every backend, chooses an engine key through
 * effectiveEngine() and builds one new backend, whose state reports reach onState only through a
 * callback tied to the current session. speak() gives each dialogue a trace id, drops repeated
 * ids, checks the licence and readiness, then hands the line to the first backend that exists, in
 * the order online, Tiny, neural, system. rate and skipSpeaker live here and are copied into each
 * backend that connect() builds. After close() nothing reconnects and late reports are ignored.
 */
package ru.synelia.speech

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice

import ru.synelia.community.VoiceLicense
import ru.synelia.core.Dialogue
import ru.synelia.core.VoiceRole
import ru.synelia.data.GameProfiles
import ru.synelia.data.VoiceVariant

/** Routes speech to the online, Tiny, neural or system engine. */
class AndroidSpeechOutput(
    private val context: Context,
    private val access: () -> Boolean = { VoiceLicense.active(context) },
    private val useOnline: Boolean = true,
    private val onState: (ready: Boolean, status: String) -> Unit
) : SpeechOutput {
    val preferences = VoicePreferences(context)
    private val archive = ProfessionalVoiceCatalog(context)
    private val games = GameProfiles(context)
    // Engine key chosen by the last connect(); refreshVoice compares it with effectiveEngine() to
    // decide whether to reconnect.
    private var connectedEngine = ""
    // Trace ids already routed, kept in insertion order so speak() can evict the oldest first once
    // more than 4096 are held.
    private val dispatched = LinkedHashSet<Long>()
    private var system: SystemSpeechOutput? = null
    private var tiny: TinySpeechOutput? = null
    private var neural: NeuralSpeechOutput? = null
    private var online: OnlineSpeechOutput? = null
    // Set while a licence check started by a preview is still running, so further previews return
    // false instead of starting a second check.
    private var previewAccessPending = false
    // Worker count read at the last connect(); while neural is on, refreshVoice reconnects when
    // the preference no longer matches it.
    private var neuralWorkerCount = preferences.neuralWorkers
    private var closed = false
    // Raised by every connect() and by close(); a backend callback reports only while its captured
    // id still equals this value.
    private var session = 0
    var ready = false
        private set
    var statusMessage = "Подготавливаю озвучку…"
        private set

    var skipSpeaker = true
        set(value) {
            // The value is pushed into every backend that exists, and connect() copies it into
            // each new one.
            field = value
            online?.skipSpeaker = value
            tiny?.skipSpeaker = value
            neural?.skipSpeaker = value
            system?.skipSpeaker = value
        }

    var rate = 1.0f
        set(value) {
            // For example, 3.0 is stored as 2.0 and 0.1 as 0.5, and backends receive the clamped
            // value.
            field = value.coerceIn(0.5f, 2.0f)
            online?.rate = field
            tiny?.rate = field
            neural?.rate = field
            system?.rate = field
        }

    // An archive enabled for the current game wins over online speech, and online speech needs
    // both the constructor flag and the preference; otherwise the stored package is used, which
    // may be blank.
    private fun effectiveEngine(): String = when {
        archive.enabled(games.current()) -> "synelia.tiny.voca"
        useOnline && preferences.onlineSpeech -> "elevenlabs.live"
        else -> preferences.enginePackage
    }

    /** Engine currently connected, or "system" when none is set. */
    val activeVoiceEngineKey: String get() =
        connectedEngine.ifBlank { "system" }

    // Only a system backend can report recovery; speak() accepts lines while recovering even when
    // not ready.
    val recovering: Boolean
        get() = system?.recovering == true

    val canRetry: Boolean
        get() = tiny?.canRetry == true || system?.canRetry == true

    // Rebuilds from scratch, and only when the Tiny or system backend says a retry is possible.
    fun retry() {
        if (!closed && canRetry) connect()
    }

    // Tiny, then neural, then system; an empty list when only the online backend exists.
    val availableVoices: List<Voice>
        get() = tiny?.availableVoices ?: neural?.availableVoices ?: (system?.availableVoices ?: emptyList())

    // The Tiny entry always comes first, followed by the system backend's list or, when there is
    // no system backend, the TTS services found through the package manager.
    val installedEngines: List<TextToSpeech.EngineInfo> get() =
        listOf(TextToSpeech.EngineInfo().apply { name = "synelia.tiny.voca"; label = "Tiny · встроенные голоса" }) +
        (system?.installedEngines ?: context.packageManager.queryIntentServices(
            android.content.Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0
        ).map { service ->
            TextToSpeech.EngineInfo().apply {
                name = service.serviceInfo.packageName
                label = service.loadLabel(context.packageManager).toString()
            }
        })

    /** Metrics of the neural engine, if it is connected. */
    val lastMetrics: NeuralMetrics? get() = neural?.lastMetrics

    // Starts loading a backend as soon as the object is built.
    init { connect() }

    private fun connect() {
        if (closed) return
        // The new session id is set before the old backends close, so any report they send late
        // fails the session check.
        val sessionId = session + 1
        session = sessionId
        neuralWorkerCount = preferences.neuralWorkers
        // Read before neural is closed and cleared below, so the unload decision knows whether a
        // neural backend existed.
        val neuralWasLoaded = neural != null
        online?.close(); online = null
        tiny?.close(); tiny = null
        neural?.close(); neural = null
        system?.close(); system = null
        connectedEngine = effectiveEngine()
        // The runtime is unloaded only when neural is now switched off; if archive or online
        // speech replaces a neural backend while the preference stays on, it remains loaded.
        if (neuralWasLoaded && !preferences.neural) SupertonicRuntime.unload()
        ready = false
        // The logged name can differ from connectedEngine: an enabled archive is logged as
        // "archive.opus" while the Tiny key is connected.
        SpeechDiagnostics.record(context, "engine_connect", detail = when {
            archive.enabled(games.current()) -> "archive.opus"
            connectedEngine == "elevenlabs.live" -> preferences.onlineProvider.engineId
            preferences.neural -> "neural"
            else -> connectedEngine.ifBlank { "android" }
        })
        // Ignores state reports from engines of an earlier session
        val callback: (Boolean, String) -> Unit = { isReady, status ->
            if (!closed && session == sessionId) {
                ready = isReady
                statusMessage = status
                onState(isReady, status)
            }
        }
        when {
            // Each branch copies rate and skipSpeaker so the new backend matches settings changed
            // earlier.
            connectedEngine == "elevenlabs.live" -> {
                statusMessage = "Подключаю ${preferences.onlineProvider.title}…"
                online = OnlineSpeechOutput(context.applicationContext, callback).also {
                    it.rate = rate
                    it.skipSpeaker = skipSpeaker
                }
            }
            connectedEngine == "synelia.tiny.voca" -> {
                statusMessage = "Загружаю встроенные голоса Tiny…"
                tiny = TinySpeechOutput(context.applicationContext, callback).also {
                    it.rate = rate
                    it.skipSpeaker = skipSpeaker
                }
            }
            // Reached only when neither online nor Tiny was chosen, so an enabled archive or
            // online speech overrides the neural preference.
            preferences.neural -> neural = NeuralSpeechOutput(
                context.applicationContext, callback
            ).also {
                it.rate = rate
                it.skipSpeaker = skipSpeaker
            }
            else -> system = SystemSpeechOutput(
                context.applicationContext, callback
            ).also {
                it.rate = rate
                it.skipSpeaker = skipSpeaker
            }
        }
    }

    // Does nothing when the value is unchanged, which avoids a needless reconnect.
    fun selectNeural(enabled: Boolean) {
        if (preferences.neural == enabled) return
        preferences.neural = enabled
        connect()
    }

    fun refreshVoice() {
        if (closed) return
        // Reconnects if the engine key changed, if the neural preference disagrees with whether a
        // neural backend exists, or if the worker count changed while neural is on; otherwise the
        // existing backends only reload their voices.
        if (connectedEngine == effectiveEngine() && preferences.neural == (neural != null) &&
            (!preferences.neural || neuralWorkerCount == preferences.neuralWorkers)) {
            tiny?.refreshVoice()
            neural?.refreshVoice()
            system?.refreshVoice()
        } else connect()
    }

    // The online backend is not asked, so the result is null when it is the only one.
    fun selectedVoice(role: VoiceRole): Voice? =
        tiny?.selectedVoice(role) ?: neural?.selectedVoice(role) ?: system?.selectedVoice(role)

    fun selectedNeutralVoice(): Voice? =
        tiny?.selectedNeutralVoice() ?: neural?.selectedNeutralVoice() ?: system?.selectedNeutralVoice()

    // The selection goes to every backend that exists, though connect() leaves at most one in
    // place.
    fun selectNeutralVoice(voice: Voice) {
        tiny?.selectNeutralVoice(voice)
        neural?.selectNeutralVoice(voice)
        system?.selectNeutralVoice(voice)
    }

    fun neutralVoiceLabel(): String = selectedNeutralVoice()?.let { label(it) } ?: "Выбрать голос"
    fun previewNeutral(text: String): Boolean =
        selectedNeutralVoice()?.let { previewVoice(it, text) } ?: false

    fun voiceLabel(role: VoiceRole): String =
        selectedVoice(role)?.let { label(it) } ?: "Выбрать голос"

    // Falls back to the raw voice name when no backend gives a label.
    fun label(voice: Voice): String =
        tiny?.label(voice) ?: neural?.label(voice)
        ?: system?.label(voice) ?: voice.name

    // The system backend has no per-role list, so it falls back to the general voice list.
    fun voicesFor(role: VoiceRole): List<Voice> =
        tiny?.voicesFor(role) ?: neural?.voicesFor(role) ?: availableVoices

    fun selectVoice(role: VoiceRole, voice: Voice) {
        tiny?.selectVoice(role, voice)
        neural?.selectVoice(role, voice)
        system?.selectVoice(role, voice)
    }

    fun selectEngine(packageName: String) {
        // Throws IllegalArgumentException for a package that is neither Tiny, blank nor a found
        // engine.
        require(packageName == "synelia.tiny.voca" ||
            packageName.isBlank() || RuVoiceEngine.hasEngine(context, packageName))
        preferences.enginePackage = packageName
        // Neural is cleared, but effectiveEngine() can still choose archive or online speech over
        // the stored package.
        preferences.neural = false
        connect()
    }

    // On denial this reports the status, opens the account screen and returns false.
    private fun licensed(): Boolean {
        if (access()) return true
        statusMessage = "Нужна активная подписка или пробный день"
        onState(false, statusMessage)
        VoiceLicense.showAccount(context)
        return false
    }

    private fun previewWithAccess(play: () -> Boolean): Boolean {
        // When access fails, an asynchronous check starts and this returns false at once; if
        // access is later allowed, play runs and its result is discarded.
        if (access()) return play()
        if (previewAccessPending) return false
        previewAccessPending = true
        statusMessage = "Проверяю доступ к озвучке…"
        onState(false, statusMessage)
        VoiceLicense.ensure(
            context,
            onGranted = {
                previewAccessPending = false
                if (!closed) play()
            },
            onDenied = { message ->
                previewAccessPending = false
                if (!closed) {
                    statusMessage = message
                    onState(false, message)
                }
            }
        )
        return false
    }

    fun preview(role: VoiceRole, text: String): Boolean = previewWithAccess {
        // Tiny is given the voice already selected for the role, while neural and system take the
        // role itself.
        tiny?.let { it.previewVoice(it.selectedVoice(role), text) }
            ?: neural?.preview(role, text)
            ?: system?.preview(role, text)
            ?: false
    }

    fun previewVoice(voice: Voice, text: String): Boolean = previewWithAccess {
        tiny?.previewVoice(voice, text) ?: neural?.previewVoice(voice, text)
            ?: system?.previewVoice(voice, text) ?: false
    }

    internal fun previewOnline(
        text: String,
        emotion: String,
        role: VoiceRole
    ): Boolean = previewWithAccess {
        // True whenever an online backend exists, whatever its preview did.
        online?.also { it.preview(text, emotion, role) } != null
    }

    internal fun cameraConfirmation(
        game: String,
        confidence: Int,
        now: Long
    ): ((Dialogue) -> Dialogue?)? =
        tiny?.cameraConfirmation(game, confidence, now)

    // True only when an online backend exists to prepare.
    internal fun prepareCapture(onConnected: (String?) -> Unit): Boolean =
        online?.also { it.prepareCapture(onConnected) } != null

    fun previewVariant(
        voice: Voice,
        text: String,
        variant: VoiceVariant
    ): Boolean = previewWithAccess {
        // Neural is skipped, so with only a neural backend this returns false.
        tiny?.previewVoice(voice, text, variant)
            ?: system?.previewVoice(voice, text, variant) ?: false
    }

    override fun speak(dialogue: Dialogue) {
        // A dialogue without a trace id is registered with the ledger to get one.
        val routable = if (dialogue.traceId == null) {
            dialogue.copy(traceId = SpeechJournal.ledger.accept(dialogue))
        } else dialogue
        // A repeated id is logged and dropped before any licence or readiness check.
        if (!dispatched.add(routable.traceId!!)) {
            SpeechDiagnostics.record(
                context,
                "speech_trace_duplicate",
                routable.traceId.toString(),
                "already_dispatched",
                dialogue.displayText
            )
            return
        }
        // Evicts the oldest ids, keeping at most 4096.
        while (dispatched.size > 4096) dispatched.remove(dispatched.first())
        SpeechDiagnostics.record(
            context,
            "accepted",
            routable.traceId.toString(),
            "chars=${dialogue.text.length} ocr_ms=${dialogue.ocrMs} " +
                "confirmation_ms=${dialogue.confirmationMs} confidence=${dialogue.ocrConfidence}",
            dialogue.displayText
        )
        // The id stays in dispatched after a denial, so resubmitting the same trace id is dropped
        // later as a duplicate.
        if (!licensed()) {
            SpeechJournal.ledger.fail(routable.traceId!!, "Нет доступа к озвучке")
            return
        }
        // A line that is neither ready nor recovering is failed in the ledger, not queued.
        if (!ready && !recovering) {
            SpeechJournal.ledger.fail(routable.traceId!!, "Движок речи ещё не готов")
            return
        }
        when {
            // Order matches connect(), in which only one backend is built at a time.
            online != null -> online?.speak(routable)
            tiny != null -> tiny?.speak(routable)
            neural != null -> neural?.speak(routable)
            else -> system?.speak(routable)
        }
    }

    // The reason is only logged; every existing backend is stopped.
    fun stop(reason: String) {
        SpeechDiagnostics.record(context, "stop", detail = reason)
        online?.stop()
        tiny?.stop()
        neural?.stop()
        system?.stop()
    }
    override fun stop() = stop("user")

    override fun close() {
        // Repeated calls do nothing after the first.
        if (closed) return
        closed = true
        // Raising the session makes any report still in flight fail the callback check.
        session++
        ready = false
        online?.close()
        tiny?.close()
        neural?.close()
        system?.close()
    }
}
