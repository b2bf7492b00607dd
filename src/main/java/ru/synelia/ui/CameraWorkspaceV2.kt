/*
 * Rebuilds an existing camera screen around the views it is given, without recreating them. The
 * constructor detaches each passed view from its old parent and clears the root. It then builds a
 * header, a camera column with a zoom overlay, and a scrolling side panel from those views. The
 * host keeps its own references and listeners and calls the public methods later: refresh()
 * recomputes the stats strip and next-phrase preview from the speech and camera journals,
 * setSpeaker() rebinds the avatar, and running() restyles the start button. mountZoom() moves zoom
 * controls into the overlay, and optionsOpen() scrolls the side panel to or away from the drawer.
 */
package ru.synelia.ui

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isVisible
import ru.synelia.R
import ru.synelia.core.CharacterProfile
import ru.synelia.core.SpeechLedger
import ru.synelia.data.CharacterProfiles
import ru.synelia.data.GameProfiles
import ru.synelia.speech.CameraJournal
import ru.synelia.speech.ProfessionalPreview
import ru.synelia.speech.SpeechJournal

/**
 * Version 2 rehousing of the existing camera controls. The camera, speaker,
 * avatar, phrase feed, options and every original control stay alive; only the
 * operator surface around them is reorganised.
 */
class CameraWorkspaceV2(
    private val context: Context,
    private val landscape: Boolean,
    root: LinearLayout,
    oldHeader: LinearLayout,
    private val camera: FrameLayout,
    private val reading: ScrollView,
    panel: LinearLayout,
    speaker: TextView,
    recognized: TextView,
    status: TextView,
    actions: LinearLayout,
    private val drawer: ViewGroup,
    gameLabel: TextView,
    private val start: Button,
    private val queue: Button,
    private val options: Button,
) {
    /**
     * One-line stats strip, truncated at the end; refresh() fills it with the engine tag, OCR
     * time, generation or start latency, and queue size.
     */
    private val compact = Ui.text(context, "", 11f, Ui.muted).apply {
        id = R.id.camera_compact_stats; maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * Up to two lines showing either a professional prediction or the next unfinished ledger line,
     * as chosen in refresh().
     */
    private val next = Ui.text(context, "", 12f, Ui.muted).apply {
        id = R.id.camera_next_phrase; maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }
    private val avatar = CharacterAvatar(context, true)
    /**
     * Bar laid over the top of the camera frame; it stays empty until mountZoom() moves controls
     * into it, and showZoom() shows or hides it.
     */
    private val zoomHost = LinearLayout(context).apply { id = R.id.camera_zoom_bar; gravity = Gravity.CENTER_VERTICAL }
    private val zoomToggle = Ui.button(context, "").apply {
        id = R.id.toggle_camera_zoom
        contentDescription = "Показать или скрыть масштаб камеры"
        tooltipText = "Масштаб камеры"
    }
    private val prefs = context.getSharedPreferences("synelia", Context.MODE_PRIVATE)
    /**
     * Restored from preferences so the zoom bar keeps its open state across instances; the toggle
     * click writes it back.
     */
    private var zoomOpen = prefs.getBoolean("camera_zoom_open", false)
    /**
     * Sentinel that no real key matches, because setSpeaker maps null to an empty key; without it,
     * the first setSpeaker(null) from init would not bind the neutral avatar.
     */
    private var lastSpeaker = "\u0000"

    init {
        // Assumes the back button is the old header's first child; any other view type there
        // throws ClassCastException.
        val back = oldHeader.getChildAt(0) as Button
        val diagnostics = oldHeader.findViewById<Button>(R.id.toggle_camera_diagnostics)!!
        val voices = oldHeader.findViewById<Button>(R.id.open_voices)!!
        // Each reused view leaves its current parent first, because addView throws
        // IllegalStateException for a view that already has a parent.
        listOf(back, diagnostics, voices, gameLabel, camera, reading, actions, drawer, speaker).forEach(::detach)

        // Drops the remains of the old layout, oldHeader included, before the sections are
        // re-added in order: header, portrait stats row, divider, body.
        root.removeAllViews()
        root.id = R.id.camera_workspace_v2

        val top = LinearLayout(context).apply {
            id = R.id.camera_workspace_header
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(context, 10), 0, Ui.dp(context, 12), 0)
        }
        WorkspaceIcon.style(back, "back")
        top.addView(back, LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, if (landscape) 44 else 48)))
        gameLabel.textSize = 12f
        // In landscape the title block has a fixed 160dp width and leaves room for the stats
        // strip; in portrait it takes all spare width in the header.
        top.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Ui.text(context, "ТИТРИК", if (landscape) 17f else 19f, Ui.mint, true))
            addView(Ui.text(context, " / ", 18f, Ui.muted))
            addView(gameLabel, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }, (if (landscape)
            LinearLayout.LayoutParams(Ui.dp(context, 160), WRAP_CONTENT) else
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)).apply {
                marginStart = Ui.dp(context, 4); marginEnd = Ui.dp(context, 8)
            })
        compact.gravity = Gravity.CENTER_VERTICAL
        WorkspaceIcon.style(diagnostics, "log", "Лог")
        diagnostics.textSize = 12f
        WorkspaceIcon.style(zoomToggle, "zoom", active = zoomOpen)
        // Flips the state, saves it with apply(), which writes asynchronously, and then syncs the
        // bar and icon.
        zoomToggle.setOnClickListener {
            zoomOpen = !zoomOpen
            prefs.edit().putBoolean("camera_zoom_open", zoomOpen).apply()
            showZoom()
        }
        // Landscape fits stats, zoom, log and an icon-only voices button into one 44dp row;
        // portrait keeps a labelled voices button in the header and moves stats, zoom and log to a
        // second row.
        if (landscape) {
            top.addView(compact, LinearLayout.LayoutParams(0, Ui.dp(context, 44), 1f))
            top.addView(zoomToggle, LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 44)))
            top.addView(diagnostics, LinearLayout.LayoutParams(Ui.dp(context, 76), Ui.dp(context, 44)))
            WorkspaceIcon.style(voices, "voices")
            voices.contentDescription = "Голоса персонажей"
            voices.tooltipText = "Голоса"
            top.addView(voices, LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 44)))
            root.addView(top)
        } else {
            WorkspaceIcon.style(voices, "voices", "Голоса")
            voices.textSize = 12f
            top.addView(voices, LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(context, 48)))
            root.addView(top)
            val stats = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Ui.dp(context, 16), 0, Ui.dp(context, 12), 0)
            }
            stats.addView(compact, LinearLayout.LayoutParams(0, Ui.dp(context, 40), 1f))
            stats.addView(zoomToggle, LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 44)))
            stats.addView(diagnostics, LinearLayout.LayoutParams(Ui.dp(context, 76), Ui.dp(context, 44)))
            root.addView(stats)
        }
        root.addView(divider())

        val body = LinearLayout(context).apply {
            orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 14), Ui.dp(context, if (landscape) 6 else 10), Ui.dp(context, 14), Ui.dp(context, 8))
        }
        // Zero height with weight 1 makes the body take all height left under the header rows.
        root.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        camera.background = Ui.background(context, Ui.surface, 12)
        // Clips the preview and its overlays to the rounded surface background.
        camera.clipToOutline = true
        val cameraColumn = Ui.column(context).apply { addView(camera, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)) }
        zoomHost.setPadding(Ui.dp(context, 4), 0, Ui.dp(context, 6), 0)
        zoomHost.background = Ui.background(context, Ui.surface, 12, true)
        // Added as a FrameLayout child of the camera, so it floats over the preview: 52dp tall,
        // pinned to the top with 8dp margins.
        camera.addView(zoomHost, FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 52), Gravity.TOP).apply {
            setMargins(Ui.dp(context, 8), Ui.dp(context, 8), Ui.dp(context, 8), 0)
        })
        // Applies the saved open state now that zoomHost is attached to the camera.
        showZoom()
        // In portrait, camera and side split the body height by weight, 1.45 to 1, so the camera
        // gets about 59%; in landscape the side has a fixed width and the camera takes the rest.
        body.addView(cameraColumn, if (landscape)
            LinearLayout.LayoutParams(0, MATCH_PARENT, 1.45f).apply { marginEnd = Ui.dp(context, 16) } else
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.45f))

        val side = Ui.column(context)
        body.addView(side, if (landscape) {
            // Side width is 42% of the screen width in dp, clamped to 280..380; for example 800dp
            // gives 336dp and 1000dp gives 420, capped to 380.
            val panelWidth = (context.resources.configuration.screenWidthDp * 0.42f).toInt().coerceIn(280, 380)
            LinearLayout.LayoutParams(Ui.dp(context, panelWidth), MATCH_PARENT)
        } else LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        status.isVisible = true
        speaker.isVisible = true
        status.minLines = 1
        status.maxLines = 2
        status.textSize = 11f
        status.setPadding(0, 0, 0, 0)
        val identity = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, Ui.dp(context, 6), 0, Ui.dp(context, 6))
        }
        identity.addView(avatar, LinearLayout.LayoutParams(Ui.dp(context, 40), Ui.dp(context, 40)))
        speaker.textSize = 13f
        identity.addView(speaker, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(context, 10) })
        // Index 0 puts the avatar and speaker row above the panel's existing content.
        panel.addView(identity, 0, space())
        recognized.background = null
        recognized.minimumHeight = 0
        recognized.setPadding(0, Ui.dp(context, 6), 0, Ui.dp(context, 6))
        recognized.setTypeface(null, android.graphics.Typeface.NORMAL)
        recognized.setTextColor(Ui.ink)
        recognized.ellipsize = null
        recognized.maxLines = Int.MAX_VALUE
        // Text scales between 16sp and 24 or 28sp in 1sp steps; unit 2 is
        // TypedValue.COMPLEX_UNIT_SP.
        recognized.setAutoSizeTextTypeUniformWithConfiguration(
            16,
            if (landscape) 24 else 28,
            1,
            2,
        )
        // Auto-size needs a bounded box: 100dp in landscape, 80dp on screens under 900dp tall,
        // otherwise 108dp; a screenHeightDp of 850 gives 80dp.
        recognized.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context,
            when {
                landscape -> 100
                context.resources.configuration.screenHeightDp < 900 -> 80
                else -> 108
            },
        ))
        recognized.contentDescription =
            "Распознанная реплика. Длинный текст можно прокрутить"
        reading.isFillViewport = false
        reading.isVerticalScrollBarEnabled = true
        // The panel leaves its old parent, which may be reading itself, before reading is emptied
        // and the panel is wrapped in sideScroll.
        detach(panel)
        reading.removeAllViews()
        reading.isFillViewport = true
        reading.id = R.id.camera_panel_scroll
        // With fillViewport on, the weighted spacer takes any spare height, so the preview,
        // actions and drawer added below sit at the bottom when content is short.
        val sideScroll = Ui.column(context).apply {
            addView(panel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(View(context), LinearLayout.LayoutParams(1, 0, 1f))
        }
        reading.addView(sideScroll)
        side.addView(reading, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        sideScroll.addView(divider())
        sideScroll.addView(
            next,
            LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, if (landscape) 32 else 36)).apply {
                topMargin = Ui.dp(context, 6)
            },
        )
        // The queue label starts at zero; the host is expected to update it later.
        WorkspaceIcon.style(start, "play", "Старт")
        start.textSize = 16f
        WorkspaceIcon.style(queue, "queue", "Очередь · 0")
        queue.textSize = 12f
        start.setAutoSizeTextTypeUniformWithConfiguration(
            12,
            16,
            1,
            android.util.TypedValue.COMPLEX_UNIT_SP,
        )
        queue.setAutoSizeTextTypeUniformWithConfiguration(
            10,
            13,
            1,
            android.util.TypedValue.COMPLEX_UNIT_SP,
        )
        WorkspaceIcon.style(options, "gear")
        // These params apply inside the actions container: all three buttons are 52dp tall, and
        // queue is slightly wider than start by weight (1.15 to 1).
        start.layoutParams = LinearLayout.LayoutParams(0, Ui.dp(context, 52), 1f)
        queue.layoutParams = LinearLayout.LayoutParams(0, Ui.dp(context, 52), 1.15f).apply {
            marginStart = Ui.dp(context, 4)
        }
        options.layoutParams = LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 52)).apply {
            marginStart = Ui.dp(context, 4)
        }
        sideScroll.addView(
            actions,
            LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 56)).apply { topMargin = Ui.dp(context, 4) },
        )
        // The drawer is last in the scroll content, so optionsOpen can scroll to its top edge.
        sideScroll.addView(drawer, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Fills the text fields and binds the neutral avatar before the first display.
        refresh()
        setSpeaker(null)
    }

    /**
     * Does nothing for a view that has no parent.
     */
    private fun detach(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Full width, wrap-content height, with an optional top margin in dp.
     */
    private fun space(top: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, top) }

    private fun divider(): View = View(context).apply {
        setBackgroundColor(Ui.border)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 1))
    }

    /**
     * Keeps the bar visibility, toggle selection and icon consistent with zoomOpen.
     */
    private fun showZoom() {
        zoomHost.isVisible = zoomOpen
        zoomToggle.isSelected = zoomOpen
        WorkspaceIcon.style(zoomToggle, "zoom", active = zoomOpen)
        // Shift the diagnostics overlay below the zoom bar while it is shown.
        camera.findViewById<View>(R.id.camera_diagnostics)
            ?.translationY = if (zoomOpen) Ui.dp(context, 60).toFloat() else 0f
    }

    /**
     * On opening, drawer.top is only valid after the next layout pass, so a one-shot listener
     * waits for it, scrolls the drawer to the top, and removes itself so later layouts do not
     * scroll again; on closing, post defers the scroll until after the pending layout.
     */
    fun optionsOpen(open: Boolean) {
        if (open) {
            drawer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    reading.scrollTo(0, drawer.top)
                }
            })
            drawer.requestLayout()
        } else reading.post { reading.scrollTo(0, 0) }
    }

    /**
     * Replaces the bar's contents so repeated calls do not stack; any button whose id is not
     * camera_zoom_in gets the minus icon. refresh() runs afterwards.
     */
    fun mountZoom(controls: LinearLayout, label: TextView?) {
        detach(controls)
        zoomHost.removeAllViews()
        for (i in 0 until controls.childCount) (controls.getChildAt(i) as? Button)?.let {
            WorkspaceIcon.style(it, if (it.id == R.id.camera_zoom_in) "plus" else "minus")
        }
        zoomHost.addView(controls, LinearLayout.LayoutParams(0, Ui.dp(context, 44), 1f))
        label?.let {
            detach(it)
            zoomHost.addView(it, LinearLayout.LayoutParams(Ui.dp(context, 58), Ui.dp(context, 44)))
        }
        refresh()
    }

    /**
     * Null and empty names share one key, and a repeated name returns early; otherwise the profile
     * is looked up, falling back to a neutral profile named after the speaker or "Нейтральный".
     */
    fun setSpeaker(name: String?) {
        val key = name.orEmpty()
        if (key == lastSpeaker) return
        lastSpeaker = key
        avatar.bind(CharacterProfiles(context).find(name)
            ?: CharacterProfile("neutral", name ?: "Нейтральный", portrait = "neutral"))
    }

    fun refresh() {
        val snapshot = SpeechJournal.ledger.snapshot()
        // OCR time comes from the most recent camera recognition, if any.
        val camera = CameraJournal.recognition.snapshot(SystemClock.elapsedRealtime()).last
        val ocr = camera?.ocrMs
        // The newest ledger history entry that has a generation timestamp.
        val speech = SpeechJournal.ledger.history().asReversed().firstOrNull { it.generationAt != null }
        val generation = speech?.generationMs
        // Start latency is playbackAt minus generationAt, for example 1350 - 1000 = 350 ms; it is
        // null while the line has not played.
        val start = speech?.let {
            it.playbackAt?.let { played -> played - (it.generationAt ?: played) } }
        // A known generation time wins, and the start latency is shown only when generationMs is
        // null.
        val startText = generation?.let { "Ген $it мс" }
            ?: "Старт ${start?.let { "$it мс" } ?: "—"}"
        val currentEngine = snapshot.lines.firstOrNull { it.state == SpeechLedger.State.PLAYING }?.engine
        // The OGG prefix appears only while the playing line's engine is "archive.opus".
        val engine = if (currentEngine == "archive.opus") "OGG · " else ""
        compact.text = "${engine}OCR ${ocr?.let { "$it мс" } ?: "—"} · $startText · Q ${snapshot.pending}"
        // The first unfinished line is treated as current, so the second is next; for lines A
        // done, B playing, C pending, the preview shows C.
        val upcoming = snapshot.lines.filter { it.finishedAt == null }.drop(1).firstOrNull()
        // The prediction is queried only when ProfessionalPreview.last is set; a non-null
        // prediction replaces the ledger preview and turns the text mint.
        val professionalNext = ProfessionalPreview.last?.let {
            ProfessionalPreview.prediction(GameProfiles(context).current().id)
        }
        next.setTextColor(if (professionalNext != null) Ui.mint else Ui.muted)
        next.text = professionalNext ?: upcoming?.let {
            val who = it.speaker ?: "Нейтральный"
            // Spoken text is preferred unless it is blank.
            val body = it.spoken.ifBlank { it.text }
            "Далее · $who\n$body"
        } ?: "Следующая реплика появится здесь"
    }

    /**
     * The checking label takes priority over Стоп, while the icon depends only on running; the
     * text size is set again after styling, as in init.
     */
    fun running(running: Boolean, checking: Boolean) {
        WorkspaceIcon.style(start, if (running) "stop" else "play",
            when {
                checking -> "Проверяю…"
                running -> "Стоп"
                else -> "Старт"
            })
        start.textSize = 16f
    }

    companion object {
        const val KEY = "camera_workspace_v2"
    }
}
