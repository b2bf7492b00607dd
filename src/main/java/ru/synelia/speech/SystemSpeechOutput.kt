/*
 * Speaks queued dialogue lines and voice previews through Android's TextToSpeech, with a voice
 * chosen per speaker, a censorship plan per line and a limited automatic reconnect. Lines enter
 * through speak and go into the SpeechQueue. Its callback picks a voice, builds the plan,
 * configures the engine and submits one utterance per plan part, and UtteranceBatches maps those
 * part ids back to the queue item id. Engine callbacks are reposted to the main-thread handler,
 * where a generation check drops events from an engine that was replaced or closed. A failing
 * current line pauses the queue and reconnects, at most twice in a row, before asking the user to
 * retry.
 */
package ru.synelia.speech

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import ru.synelia.R
import ru.synelia.core.CensoredSpeech
import ru.synelia.core.Dialogue
import ru.synelia.core.SpeechPart
import ru.synelia.core.SpeechQueue
import ru.synelia.core.UtteranceBatches
import ru.synelia.core.VoiceRole
import ru.synelia.data.VoiceVariant
import ru.synelia.data.VoiceVariants
import java.util.concurrent.atomic.AtomicLong

/**
 * onState gets the readiness flag and the status message each time publish runs.
 */
class SystemSpeechOutput(context: Context, private val onState: (Boolean, String) -> Unit) : SpeechOutput {
  private val context = context.applicationContext
  val preferences = VoicePreferences(this.context)
  private val handler = Handler(Looper.getMainLooper())
  private var engine: TextToSpeech? = null
  /**
   * Raised by every connect and by close. Each posted callback compares the session it captured
   * with this value, so late events from a shut-down engine are ignored.
   */
  private var engineGeneration = 0
  /**
   * Taken from the companion counter, so the value differs across instances; it tags diagnostics
   * and preview utterance ids.
   */
  private var connectionId = 0L
  private var engineChoice: String = preferences.enginePackage
  /**
   * Default engine package read right after connecting. When no engine is chosen, refreshVoice
   * reconnects if the system default has changed since then.
   */
  private var defaultAtConnection: String? = null
  private var initialized = false
  /**
   * Reset by stop and by every completed batch. Once it reaches 2, failSpeech gives up instead of
   * reconnecting.
   */
  private var recoveryAttempts = 0
  private val batches = UtteranceBatches()
  /**
   * Maps a queue item id to its journal trace id, because engine callbacks carry only utterance
   * strings.
   */
  private val traceIds = mutableMapOf<Long, Long>()
  /**
   * Traces accepted by speak and not yet finished; stop cancels each of them in the journal.
   */
  private val activeTraces = mutableSetOf<Long>()
  /**
   * Used to report to the ledger the gap between the end of one line and the start of the next.
   */
  private var lastFinishedAt: Long? = null
  private var previewId: String? = null
  private var previewSequence = 0L
  private var earconReady = false
  private var closed = false
  var ready = false
    private set
  var canRetry = false
    private set
  var statusMessage = "Подключаю русский синтез речи…"
    private set
  /**
   * A paused queue that is not closed means a reconnect is under way, and speak still accepts
   * lines while it lasts.
   */
  val recovering get() = queue.paused && !closed
  /**
   * Rebuilt on every access and keyed by the current engine package, with a blank choice stored
   * under "system".
   */
  private val variants get() = VoiceVariants(context, engineChoice.ifBlank { "system" })
  private var baseVoices: List<Voice> = emptyList()
  /**
   * Base voices followed by saved variants whose base voice still exists; a variant whose base is
   * gone is dropped. Recomputed on every access.
   */
  val availableVoices: List<Voice> get() = baseVoices + variants.all().mapNotNull { variant -> baseVoices.firstOrNull { it.name == variant.base }?.let { variant.voice(it) } }
  val installedEngines: List<TextToSpeech.EngineInfo> get() = engine?.engines.orEmpty()
  var skipSpeaker = true
  var rate = 1f
    set(value) {
      // Clamped before storing, so setting 3 keeps 2. The value reaches the engine only once
      // ready.
      field = value.coerceIn(0.5f, 2f)
      if (ready) engine?.setSpeechRate(field)
    }
  /**
   * Runs when the queue hands out a line. The voice is the speaker's own voice id if it is
   * available, otherwise the neutral voice for speakers marked neutral, otherwise the role voice
   * or the first available voice.
   */
  private val queue: SpeechQueue = SpeechQueue { id, dialogue ->
    dialogue.traceId?.let {
      traceIds[id] = it
      SpeechJournal.ledger.generating(it)
    }
    val voice = availableVoices.firstOrNull { it.name == preferences.voiceIdFor(dialogue.speaker) } ?: if (preferences.usesNeutral(dialogue.speaker)) selectedNeutralVoice() else effectiveVoice(preferences.roleFor(dialogue.speaker))
    val plan = Censorship.plan(this.context, dialogue.spokenText(skipSpeaker))
    val variant = voice?.let { variants.find(it.name) }
    // Example: rate 1.5 with variant speed 1.6 gives 2.4, which is clamped to 2.
    val effectiveRate = (rate * (variant?.speed ?: 1f)).coerceIn(0.5f, 2f)
    dialogue.traceId?.let { SpeechJournal.ledger.route(it, engineChoice.ifBlank { defaultAtConnection.orEmpty() }, voice?.name.orEmpty(), effectiveRate, plan.displayText) }
    val tts = engine
    // A fully censored line is finished through the handler instead of inside this callback. It is
    // rechecked against the current item because the queue may have moved on by then.
    if (plan.empty) handler.post { if (!closed && queue.isCurrent(id)) finishQueue(id, "Пропущено цензурой") }
    else {
        // Becomes -1 when there is no voice or engine, or when configure rejects the voice.
        val result = voice?.let { current -> tts?.takeIf { configure(it, current, variant) }?.submit(plan, TextToSpeech.QUEUE_ADD, id.toString(), volumeParams(variant)) } ?: -1
        SpeechDiagnostics.record(this.context, "android_submit", id.toString(), "result=$result voice=${voice?.name} trace=${dialogue.traceId} connection=$connectionId engine=${engineChoice.ifBlank { defaultAtConnection.orEmpty() }} rate=$rate")
        // A rejected submit takes the same path as an engine failure: pause, then reconnect or
        // give up.
        if (result != TextToSpeech.SUCCESS) handler.post { if (!closed && queueIsCurrent(id)) failSpeech(id, "submit_error") }
    }
  }

  init { connect() }

  private fun queueIsCurrent(id: Long) = queue.isCurrent(id)

  /**
   * A variant is not an engine voice, so its base voice is set with the variant's rate and pitch.
   * Returns false if the base is missing or any setter fails. Plain voices get pitch 1, which
   * undoes an earlier variant's pitch.
   */
  private fun configure(tts: TextToSpeech, voice: Voice, variant: VoiceVariant?): Boolean {
    val selectedBase = variant?.let { saved -> baseVoices.firstOrNull { it.name == saved.base } ?: return false } ?: voice
    if (tts.setVoice(selectedBase) != TextToSpeech.SUCCESS) return false
    if (tts.setSpeechRate((rate * (variant?.speed ?: 1f)).coerceIn(0.5f, 2f)) != TextToSpeech.SUCCESS) return false
    if (tts.setPitch(variant?.pitch ?: 1f) != TextToSpeech.SUCCESS) return false
    variant?.let { SpeechDiagnostics.record(context, "voice_variant", it.voiceId, "base=${it.base} pitch=${it.pitch} rate=${(rate * it.speed).coerceIn(0.5f, 2f)} volume=${it.volume}") }
    return true
  }

  /**
   * Volume comes from the variant and defaults to full volume.
   */
  private fun volumeParams(variant: VoiceVariant?) = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, variant?.volume ?: 1f) }

  /**
   * Sends each plan part as its own utterance. Only the first part uses the caller's mode (FLUSH
   * for previews) and the rest are appended. It returns the first failing result and leaves
   * earlier parts queued; a plan with a beep is refused if the earcon was not registered.
   */
  private fun TextToSpeech.submit(plan: CensoredSpeech, mode: Int, parent: String, params: Bundle? = null): Int {
    if ((plan.parts.any { it == SpeechPart.Beep } && !earconReady)) return TextToSpeech.ERROR
    // One child id per part, tied to parent; onDone treats a non-null result from batches.done as
    // the whole line being complete.
    val ids = batches.register(parent, plan.parts.size)
    plan.parts.forEachIndexed { index, part ->
      val queue = if (index == 0) mode else TextToSpeech.QUEUE_ADD
      // Each part gets its own copy of the params so it carries its own utterance id.
      val utteranceParams = Bundle(params ?: Bundle()).apply { putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ids[index]) }
      val result = when (part) {
        is SpeechPart.Text -> speak(part.value, queue, utteranceParams, ids[index])
        SpeechPart.Beep -> playEarcon("synelia-censor-soft", queue, utteranceParams, ids[index])
      }
      if (plan.matches > 0) SpeechDiagnostics.record(context, "censor_part", ids[index], "parent=$parent kind=${if (part is SpeechPart.Text) "text" else "beep"} mode=${plan.mode} result=$result")
      if (result != TextToSpeech.SUCCESS) return result
    }
    return TextToSpeech.SUCCESS
  }

  /**
   * Closes the journal trace, stamps the finish time for the next gap measurement, then advances
   * the queue.
   */
  private fun finishQueue(id: Long, detail: String = "") {
    traceIds.remove(id)?.let { SpeechJournal.ledger.finish(it, detail); activeTraces.remove(it) }
    lastFinishedAt = SystemClock.elapsedRealtime()
    queue.finished(id)
  }

  /**
   * The generation is bumped first so the old engine's callbacks are dropped. A recovery keeps
   * queued lines and only stops playback, while a normal connect calls stop(), which empties the
   * queue and cancels traces.
   */
  private fun connect(recovery: Boolean = false) {
    val session = ++engineGeneration
    connectionId = connections.incrementAndGet()
    val connection = connectionId
    if (recovery) {
      recoveryAttempts += 1
      batches.clear()
      traceIds.clear()
      previewId = null
      engine?.stop()
    } else stop()
    engine?.shutdown()
    initialized = false
    ready = false
    canRetry = false
    earconReady = false
    baseVoices = emptyList()
    engineChoice = preferences.enginePackage
    publish(if (recovery) "Восстанавливаю движок речи · очередь сохранена…" else "Подключаю русский синтез речи…")
    SpeechDiagnostics.record(context, "android_connect", detail = "connection=$connection recovery=$recovery attempt=$recoveryAttempts")
    val target = engineChoice.takeIf { it.isNotBlank() }
    // On success refreshVoice decides readiness, and a recovery resumes the paused queue only if
    // ready. On failure a recovery is retried after 750 ms while attempts stay below 2: the first
    // failed line makes attempts 1, the retry makes it 2, and another failure gives up.
    engine = TextToSpeech(context, { status ->
      handler.post {
        if (closed || session != engineGeneration) return@post
        initialized = status == TextToSpeech.SUCCESS
        if (initialized) {
          refreshVoice()
          if (recovery && queue.paused) {
            if (ready) { SpeechDiagnostics.record(context, "android_recovered", detail = "connection=$connection"); queue.resume() }
            else abandonRecovery("В движке нет готового русского голоса. Нажмите «Повторить».")
          }
        } else if (recovery && recoveryAttempts < 2) handler.postDelayed({ if (!closed && session == engineGeneration && queue.paused) connect(true) }, 750)
        else abandonRecovery("Не удалось запустить синтез речи. Нажмите «Повторить» или проверьте RuVoice.")
      }
    }, target)
    defaultAtConnection = engine?.defaultEngine
    engine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(utteranceId: String?) {
        SpeechDiagnostics.record(context, "android_start", utteranceId.orEmpty(), "connection=$connection")
        handler.post { if (closed || session != engineGeneration) return@post
          // The ledger marks the line ready and playing when batches.started yields a parent id
          // that maps to a trace.
          batches.started(utteranceId)?.toLongOrNull()?.let { traceIds[it] }?.let { traceId -> SpeechJournal.ledger.ready(traceId, null); SpeechJournal.ledger.playing(traceId, lastFinishedAt?.let { SystemClock.elapsedRealtime() - it }) }
        }
      }
      override fun onDone(utteranceId: String?) {
        handler.post { if (closed || session != engineGeneration) return@post
          val batch = batches.parent(utteranceId); val trace = batch?.toLongOrNull()?.let { traceIds[it] }; SpeechDiagnostics.record(context, "android_done", utteranceId.orEmpty(), "trace=$trace connection=$connection")
          val completedBatch = batches.done(utteranceId); if (completedBatch != null) recoveryAttempts = 0
          // A finished preview only republishes the status. Preview ids such as "preview-3-1" do
          // not parse as Long, so they never reach finishQueue.
          if (completedBatch == previewId && completedBatch != null) { previewId = null; publish(summary()) } else completedBatch?.toLongOrNull()?.let(::finishQueue)
        }
      }
      override fun onStop(utteranceId: String?, interrupted: Boolean) { SpeechDiagnostics.record(context, "android_stop", utteranceId.orEmpty(), "connection=$connection interrupted=$interrupted"); failed(utteranceId, "engine_stop interrupted=$interrupted") }
      @Deprecated("Platform callback") override fun onError(utteranceId: String?) { failed(utteranceId, "engine_error") }
      override fun onError(utteranceId: String?, errorCode: Int) { SpeechDiagnostics.record(context, "android_error", utteranceId.orEmpty(), "code=$errorCode"); failed(utteranceId, "engine_error code=$errorCode") }
      // Ids whose parent is no longer registered are ignored. A preview failure gives up at once,
      // and a queue failure counts only if its line is still current.
      private fun failed(id: String?, detail: String) { handler.post {
        val batch = batches.parent(id) ?: return@post; if (closed || session != engineGeneration) return@post
        if (batch == previewId) failSpeech() else if (queue.isCurrent(batch.toLongOrNull() ?: return@post)) failSpeech(batch.toLongOrNull(), detail)
      } }
    })
  }

  private fun publish(message: String) { statusMessage = message; onState(ready, message) }

  /**
   * With the current item's id it pauses the queue, fails the trace, drops that item and
   * reconnects while keeping the remaining lines. Without an id, or with a stale one, it gives up.
   */
  private fun failSpeech(id: Long? = null, detail: String = "engine_error") {
    if (id != null && queue.isCurrent(id)) {
      queue.pause(); traceIds.remove(id)?.let { SpeechJournal.ledger.fail(it, "Движок прервал реплику: $detail. Автоповтор не выполнялся."); activeTraces.remove(it) }; batches.clear(); queue.finished(id); ready = false
      if (recoveryAttempts < 2) connect(true) else abandonRecovery("Движок речи повторно недоступен. Нажмите «Повторить».")
    } else abandonRecovery("Голос недоступен. Нажмите «Повторить» или проверьте RuVoice.")
  }

  /**
   * stop empties the queue; canRetry lets the UI offer a retry.
   */
  private fun abandonRecovery(message: String) { stop(); ready = false; canRetry = true; publish(message) }

  /**
   * Reconnects if the engine preference changed, and does nothing until the engine is initialized.
   */
  fun refreshVoice() {
    if (closed) return
    if (engineChoice != preferences.enginePackage || (engineChoice.isBlank() && defaultAtConnection != engine?.defaultEngine)) return connect()
    if (!initialized) return
    // A running line or preview is left playing; only the status is refreshed.
    if (queue.busy || previewId != null) return publish(summary())
    // A paused queue is kept so that a recovery can resume the saved lines.
    if (!queue.paused) stop()
    val tts = engine ?: return
    earconReady = tts.addEarcon("synelia-censor-soft", context.packageName, R.raw.censor_soft) == TextToSpeech.SUCCESS
    // Keeps only installed offline Russian voices, best quality first and then by name.
    baseVoices = (tts.voices.orEmpty()).filter {
      it.locale.language == "ru" && !it.isNetworkConnectionRequired && !it.features.orEmpty().contains("notInstalled")
    }.sortedWith(compareByDescending<Voice> { it.quality }.thenBy { it.name })
    // For this engine package, roles without a voice get one from RuVoiceEngine.defaultVoice among
    // the available names.
    if (engineChoice == "ru.kost.ruvoice") {
      VoiceRole.entries.forEach { role ->
        if (preferences.voiceId(role) == null) RuVoiceEngine.defaultVoice(role, availableVoices.map { it.name })?.let { preferences.setVoice(role, it) }
      }
    }
    if (preferences.neutralVoiceId() == null) effectiveVoice(preferences.fallback)?.let { preferences.setNeutralVoice(it.name) }
    // Readiness depends on the engine accepting the first available voice.
    val fallback = availableVoices.firstOrNull()
    val ok = fallback?.let { tts.setVoice(it) == TextToSpeech.SUCCESS } ?: false
    ready = ok
    canRetry = !ready
    if (ok) {
      tts.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
      tts.setSpeechRate(rate)
      tts.setPitch(1f)
    }
    publish(summary())
  }

  fun selectedVoice(role: VoiceRole) = availableVoices.firstOrNull { it.name == preferences.voiceId(role) }
  fun selectedNeutralVoice() = availableVoices.firstOrNull { it.name == preferences.neutralVoiceId() } ?: availableVoices.firstOrNull()
  fun selectNeutralVoice(voice: Voice) {
    // require throws IllegalArgumentException for a voice that is not in availableVoices.
    availableVoices.any { it.name == voice.name }.also { require(it) }
    stop(); preferences.setNeutralVoice(voice.name)
    if (!ready) refreshVoice() else publish(summary())
  }
  private fun effectiveVoice(role: VoiceRole) = selectedVoice(role) ?: availableVoices.firstOrNull()
  fun voiceLabel(role: VoiceRole) = selectedVoice(role)?.let { label(it) } ?: "Выбрать голос"

  fun label(voice: Voice): String {
    variants.find(voice.name)?.let { return "${it.title} · свой вариант" }
    if (engineChoice == "ru.kost.ruvoice") return RuVoiceEngine.label(voice.name)
    // Names of 2 to 30 letters, spaces or hyphens are shown as they are. Other names are numbered
    // by position, so index 2 becomes 3.
    return if (voice.name.matches(Regex("[\\p{L} -]{2,30}"))) voice.name else "Русский голос ${availableVoices.indexOf(voice) + 1}"
  }

  fun selectVoice(role: VoiceRole, voice: Voice) {
    availableVoices.any { it.name == voice.name }.also { require(it) }
    stop()
    preferences.setVoice(role, voice.name)
    if (!ready) refreshVoice() else publish(summary())
  }

  fun selectEngine(packageName: String) {
    // A blank package means the system default and skips the installed check.
    if (packageName.isNotBlank()) installedEngines.any { it.name == packageName }.also { require(it) }
    preferences.enginePackage = packageName
    connect()
  }

  /**
   * Status text chosen from readiness and the number of voices.
   */
  private fun summary(): String = when {
    !ready -> "Нет русского офлайн-голоса. Откройте настройки речи и загрузите русский язык."
    availableVoices.size == 1 -> "Готов один русский голос. Другие можно установить в движке речи."
    else -> "Голоса готовы · доступно ${availableVoices.size} · назначения в персонажах"
  }

  /**
   * Returns false and publishes a hint when the role has no voice or the engine is not ready.
   */
  fun preview(role: VoiceRole, text: String): Boolean = selectedVoice(role)?.takeIf { ready }?.let { previewVoice(it, text) } ?: run {
    publish("Сначала выберите ${role.title.lowercase()} голос и прослушайте его.")
    false
  }

  /**
   * Text is trimmed and cut to 450 characters, and stop() cancels every queued line first. Fully
   * censored text returns true without speaking. The id joins connectionId and a counter, so it is
   * unique.
   */
  fun previewVoice(voice: Voice, text: String, override: VoiceVariant? = null): Boolean {
    if (!ready || availableVoices.none { it.name == voice.name }) return false
    val clean = text.trim().take(450)
    if (clean.isBlank()) { publish("Введите текст для проверки голоса."); return false }
    stop()
    val tts = engine ?: return false
    val plan = Censorship.plan(context, clean)
    if (plan.empty) { publish("Цензура: слова пропущены"); return true }
    previewSequence++
    val id = "preview-$connectionId-$previewSequence"
    previewId = id
    val variant = override ?: variants.find(voice.name)
    val result = if (configure(tts, voice, variant)) tts.submit(plan, TextToSpeech.QUEUE_FLUSH, id, volumeParams(variant)) else TextToSpeech.ERROR
    // failSpeech() without an id goes straight to abandonRecovery.
    if (result != TextToSpeech.SUCCESS) { failSpeech(); return false }
    publish("Проверка · ${label(voice)}")
    return true
  }

  /**
   * A trace is created even for a rejected line, so the journal records the rejection. The guard
   * reads as (!ready && !recovering) || closed.
   */
  override fun speak(dialogue: Dialogue) {
    val trace = dialogue.traceId ?: SpeechJournal.ledger.accept(dialogue)
    if (!ready && !recovering || closed) {
      SpeechJournal.ledger.fail(trace, "Голос Android не готов")
      return
    }
    activeTraces += trace
    // Clearing previewId means a preview still playing ends without republishing the status.
    previewId = null
    queue.offer(dialogue.copy(traceId = trace))
  }

  /**
   * Cancels every active trace, forgets all mappings, empties the queue and silences the engine.
   */
  override fun stop() {
    activeTraces.forEach { SpeechJournal.ledger.cancel(it, "Очередь остановлена") }
    activeTraces.clear(); traceIds.clear(); batches.clear(); previewId = null
    queue.clear()
    recoveryAttempts = 0
    engine?.stop()
    lastFinishedAt = null
  }

  /**
   * The generation bump makes every pending callback a no-op before the engine is shut down and
   * dropped.
   */
  override fun close() {
    closed = true
    engineGeneration++
    ready = false
    stop()
    engine?.shutdown()
    engine = null
  }
  /**
   * One counter shared by all instances, so connection ids increase process-wide.
   */
  private companion object { val connections = AtomicLong() }
}
