/*
 * The camera workspace. Each camera frame is read by OCR inside the subtitle region, the captions
 * are confirmed by CaptionStreamTracker and the confirmed lines are spoken through
 * AndroidSpeechOutput. The screen's controls are built here and rehoused by CameraWorkspaceV2.
 */
package ru.synelia

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import java.util.concurrent.Executors
import ru.synelia.core.CaptionStreamTracker
import ru.synelia.core.Observation
import ru.synelia.data.GameProfiles
import ru.synelia.ocr.LocalOcrEngine
import ru.synelia.speech.AndroidSpeechOutput
import ru.synelia.speech.CameraJournal
import ru.synelia.ui.CameraWorkspaceV2
import ru.synelia.ui.SpeechJournalDialog
import ru.synelia.ui.SubtitleRegionView
import ru.synelia.ui.Ui

class MainActivity : ComponentActivity() {
    private val worker = Executors.newSingleThreadExecutor()
    private val tracker = CaptionStreamTracker()
    private val ocr by lazy { LocalOcrEngine(this) }
    internal var ocrReady = false
    private var running = false
    private lateinit var speech: AndroidSpeechOutput
    private lateinit var workspace: CameraWorkspaceV2
    private lateinit var region: SubtitleRegionView
    private lateinit var recognized: TextView
    private lateinit var status: TextView
    private lateinit var zoomLabel: TextView
    internal var camera: Camera? = null
    internal var minZoom = 1f
    internal var maxZoom = 1f
    @Volatile private var closed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.background) }
        val header = LinearLayout(this).apply {
            addView(Ui.button(this@MainActivity, "‹").apply { setOnClickListener { finish() } })
            addView(Ui.button(this@MainActivity, "Лог").apply {
                id = R.id.toggle_camera_diagnostics
                setOnClickListener { SpeechJournalDialog(this@MainActivity).show() }
            })
            addView(Ui.button(this@MainActivity, "Голоса").apply {
                id = R.id.open_voices
                setOnClickListener { startActivity(Intent(this@MainActivity, CharacterSettingsActivity::class.java)) }
            })
        }
        root.addView(header)
        region = SubtitleRegionView(this).apply { id = R.id.camera_region; onZoom = { zoom(it) } }
        val preview = FrameLayout(this).apply { id = R.id.camera_preview; addView(region) }
        val speaker = Ui.text(this, "", 16f, Ui.mint, true)
        recognized = Ui.text(this, "", 18f).apply { id = R.id.recognized_dialogue }
        status = Ui.text(this, "Нажмите «Старт», чтобы читать субтитры", 13f, Ui.muted).apply { id = R.id.camera_status }
        val panel = Ui.column(this, 12).apply { addView(speaker); addView(recognized); addView(status) }
        val reading = ScrollView(this).apply { id = R.id.camera_panel_scroll; addView(panel) }
        val start = Ui.button(this, "Старт", Ui.mint).apply { id = R.id.start_reading; setOnClickListener { toggle() } }
        val queue = Ui.button(this, "Очередь").apply { id = R.id.live_queue; setOnClickListener { SpeechJournalDialog(this@MainActivity).show() } }
        val drawer = Ui.column(this).apply { id = R.id.camera_options_drawer }
        val options = Ui.button(this, "Настройки").apply { id = R.id.camera_options; setOnClickListener { workspace.optionsOpen(true) } }
        val actions = LinearLayout(this).apply { id = R.id.camera_action_row; addView(start); addView(queue); addView(options) }
        val game = Ui.text(this, GameProfiles(this).current().title, 12f, Ui.muted)
        workspace = CameraWorkspaceV2(this, landscape, root, header, preview, reading, panel, speaker, recognized, status,
            actions, drawer, game, start, queue, options)
        zoomLabel = Ui.text(this, "×1.0", 13f).apply { id = R.id.camera_zoom_label }
        workspace.mountZoom(LinearLayout(this).apply {
            id = R.id.camera_zoom
            addView(Ui.button(this@MainActivity, "−").apply { id = R.id.camera_zoom_out; setOnClickListener { zoom(0.8f) } })
            addView(Ui.button(this@MainActivity, "+").apply { id = R.id.camera_zoom_in; setOnClickListener { zoom(1.25f) } })
        }, zoomLabel)
        speech = AndroidSpeechOutput(this) { _, message -> if (!closed) status.text = message }
        Ui.insets(this, root)
        setContentView(root)
        val provider = ProcessCameraProvider.getInstance(this)
        provider.addListener({
            val analysis = ImageAnalysis.Builder().build().apply { setAnalyzer(worker, ::analyze) }
            bind(provider.get().bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, analysis))
        }, ::runOnUiThread)
        workspace.running(false, false)
        if (intent.getBooleanExtra("auto_start", false)) toggle()
    }

    private fun toggle() {
        running = !running
        workspace.running(running, false)
        if (!running) {
            CameraJournal.stop("user")
            speech.stop()
            status.text = "Остановлено"
            return
        }
        CameraJournal.start()
        tracker.reset()
        status.text = "Читаю субтитры…"
        if (!ocrReady) worker.execute {
            val result = runCatching { ocr.initialize() }
            runOnUiThread {
                ocrReady = result.isSuccess
                result.onFailure { status.text = "Распознавание недоступно: ${it.message ?: it.javaClass.simpleName}" }
            }
        }
    }

    /** Reads one camera frame; called on the analyser's thread. */
    fun analyze(image: ImageProxy) = image.use {
        if (!running || !ocrReady) return@use
        val began = SystemClock.elapsedRealtime()
        val observation = runCatching { ocr.recognize(image, region.region) }.getOrNull() ?: Observation.Empty
        val now = SystemClock.elapsedRealtime()
        runOnUiThread { observe(observation, now, now - began) }
    }

    internal fun observe(observation: Observation, now: Long, processingMs: Long) {
        if (closed) return
        val confidence = (observation as? Observation.Text)?.confidence ?: (observation as? Observation.Uncertain)?.confidence ?: 0
        val confirmation = speech.cameraConfirmation(GameProfiles(this).current().id, confidence, now)
        tracker.observe(observation, now, processingMs, confirmation).forEach { dialogue ->
            recognized.text = dialogue.displayText
            workspace.setSpeaker(dialogue.speaker)
            speech.speak(dialogue)
        }
        workspace.refresh()
    }

    private fun zoom(factor: Float) {
        val bound = camera ?: return
        val ratio = bound.cameraInfo.zoomState.value?.zoomRatio ?: minZoom
        bound.cameraControl.setZoomRatio((ratio * factor).coerceIn(minZoom, maxZoom))
    }

    /** Binds a camera: its zoom states now drive the zoom controls. */
    internal fun bind(bound: Camera) {
        camera = bound
        bound.cameraInfo.zoomState.observe(this, ObserverAdapter { ZoomStateListener(this, bound)(it as androidx.camera.core.ZoomState) })
    }

    fun refreshZoomControls() {
        zoomLabel.text = "×%.1f".format(CameraJournal.zoomRatio)
    }

    override fun onDestroy() {
        closed = true
        worker.shutdownNow()
        speech.close()
        super.onDestroy()
    }

    companion object {
        /** Handles an observation that was held back until its time came. */
        fun runDeferred(activity: MainActivity, timeMs: Long, observation: Observation, durationMs: Long, startX: Int, startY: Int, endX: Int, endY: Int, text: String, label: String) {
            activity.observe(observation, timeMs, durationMs)
        }
    }
}
