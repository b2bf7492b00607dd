/*
 * Shows one settings section of the voice and recognition options, chosen by the "section" extra
 * of the launching intent, with "overview" as the default. Each section is built from scratch by
 * render into a scroll view, and navigation cards open new instances of this same activity with
 * another section. onResume and onConfigurationChanged check VoiceLicense first and show a
 * subscription gate instead of the settings while it is inactive. showSettings renders before it
 * creates the single AndroidSpeechOutput, whose status callback updates the status line and voice
 * labels until onDestroy closes it. The trial phrase lives in `sample`; capture copies it from the
 * current input before every rebuild, dialog, save or navigation, so a new view tree does not lose
 * it.
 */
package ru.synelia

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import ru.synelia.community.CommunityApi
import ru.synelia.community.VoiceLicense
import ru.synelia.core.VoiceRole
import ru.synelia.data.CharacterProfiles
import ru.synelia.data.GameProfiles
import ru.synelia.ocr.OcrPreferences
import ru.synelia.speech.AndroidSpeechOutput
import ru.synelia.speech.LiveSpeechDiagnostics
import ru.synelia.speech.OnlineVoiceProvider
import ru.synelia.speech.ProfessionalVoiceCatalog
import ru.synelia.speech.RuVoiceEngine
import ru.synelia.speech.SpeechDiagnostics
import ru.synelia.speech.VoicePreferences
import ru.synelia.ui.CharacterPreviewRow
import ru.synelia.ui.GameArt
import ru.synelia.ui.SpeechJournalDialog
import ru.synelia.ui.SpeechOptionViews
import ru.synelia.ui.Ui
import ru.synelia.ui.VoicePickerDialog

class VoiceSettingsActivity : ComponentActivity() {
    /**
     * Lazy, so the preferences object is only built on first use, once the activity has a usable
     * context; almost every section reads or writes it.
     */
    private val profile by lazy { VoicePreferences(this) }
    private val games by lazy { GameProfiles(this) }
    private val professional by lazy { ProfessionalVoiceCatalog(this) }
    /**
     * Buttons that show a voice name, keyed by role, where the null key is the neutral voice.
     * Cleared at the start of each render and refilled by the views that render builds, so
     * refreshVoices only ever relabels buttons of the current tree.
     */
    private val voiceButtons = mutableMapOf<VoiceRole?, Button>()
    /**
     * Input of the current tree that holds the trial phrase. It is null in sections without one,
     * and capture then leaves `sample` as it is.
     */
    private var sampleInput: EditText? = null
    private lateinit var state: TextView
    /**
     * Container for the installed engine buttons. It is set only in the offline, non-neural branch
     * of advanced, so refreshEngineChoices does nothing in every other section.
     */
    private var engineChoices: LinearLayout? = null
    /**
     * Created once in showSettings and closed in onDestroy; before that, refreshVoices returns
     * early and saveAndFinish skips saving the phrase.
     */
    private var speech: AndroidSpeechOutput? = null
    /**
     * Last dialog opened from this screen, kept so it can be dismissed on a configuration change,
     * a subscription request or destroy.
     */
    private var picker: Dialog? = null
    private var journal: SpeechJournalDialog? = null
    /**
     * Trial phrase kept across rebuilds and instance state; previewRole falls back to a fixed
     * phrase when this is blank.
     */
    private var sample = ""
    /**
     * Id of the game whose stored test text `sample` was loaded from; onResume compares it with
     * the current game to decide whether to reload.
     */
    private var shownGameId = ""
    /**
     * Set first in onDestroy; background thread results and the speech status callback check it
     * before touching views.
     */
    internal var closed = false
    /**
     * Read from the intent on each access; a missing or unknown value selects both the overview
     * heading and the overview body.
     */
    private val section get() = intent.getStringExtra("section") ?: "overview"

    /**
     * Launcher for the system "create document" picker with a JSON type; the chosen location
     * receives the speech diagnostics report.
     */
    private val export = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) Thread {
            // The write runs off the main thread. Any exception, including a null stream hitting
            // the not-null assertion, ends up as ok = false instead of a crash.
            val ok = runCatching {
                contentResolver.openOutputStream(uri)!!.bufferedWriter().use {
                    it.write(SpeechDiagnostics.report(this))
                }
            }.isSuccess
            // The toast is posted back to the UI thread and skipped if the activity was destroyed
            // while the file was being written.
            runOnUiThread {
                if (!closed) Toast.makeText(this,
                    if (ok) "Отчёт сохранён" else "Не удалось сохранить отчёт",
                    Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /**
     * No views are built here: onResume decides between the gate and the settings after checking
     * the subscription.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Remembers which game was current at start, so onResume can tell when the user switched
        // games on another screen.
        shownGameId = GameProfiles(this).current().id
        // A restored instance keeps the unsaved phrase; a fresh start loads the stored test text.
        sample = savedInstanceState?.getString("sample") ?: profile.testText
        // Back presses go through saveAndFinish, so the phrase is stored the same way as with the
        // on-screen back button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = saveAndFinish()
        })
    }

    /**
     * Prevents a second VoiceLicense.ensure call while one is still pending, for example when
     * onResume fires again during the check.
     */
    private var checkingSubscription = false
    /**
     * Text of the gate screen; a failed check replaces it with the failure message, which then
     * stays for later gate displays.
     */
    private var gateMessage = "Проверяю подписку…"

    /**
     * render must run first because it initializes `state`, which the speech status callback
     * writes to. The speech output is created only once, with the rate stored under "rate" in the
     * "synelia" preferences (1 when absent).
     */
    private fun showSettings() {
        render()
        if (speech == null) {
            // The callback ignores messages after destroy; otherwise it shows the message and
            // relabels the voice buttons, whose names may only now be known.
            speech = AndroidSpeechOutput(this) { _, message ->
                if (!closed) {
                    state.text = message
                    refreshVoices()
                }
            }.apply { rate = getSharedPreferences("synelia", MODE_PRIVATE).getFloat("rate", 1f) }
        }
    }

    /**
     * Replaces the whole content with a vertically centred message, an account button that opens
     * VoiceLicense.showAccount, and a back button that simply finishes.
     */
    private fun showGate() {
        val root = Ui.column(this, 20).apply {
            setBackgroundColor(Ui.background)
            gravity = Gravity.CENTER_VERTICAL
        }
        Ui.insets(this, root)
        root.addView(Ui.text(this, gateMessage, 19f, Ui.ink, true))
        root.addView(Ui.button(this,
            "Войти или оформить подписку",
            Ui.mint).apply {
            setOnClickListener { VoiceLicense.showAccount(this@VoiceSettingsActivity) }
        }, margin(14))
        root.addView(Ui.button(this, "Назад").apply {
            setOnClickListener { finish() }
        }, margin(8))
        setContentView(root)
    }

    /**
     * Saves the phrase, closes open dialogs and silences speech before swapping in the gate, so
     * nothing from the settings tree keeps running behind it.
     */
    private fun requestSubscription() {
        capture()
        picker?.dismiss()
        journal?.dismiss()
        speech?.stop()
        showGate()
        // The gate is redrawn on every call, but only one check runs; a repeated call just keeps
        // the gate visible until the pending check answers.
        if (checkingSubscription) return
        checkingSubscription = true
        // On success the settings are shown, and on failure the gate is redrawn with the returned
        // message. Both happen only if the activity is still active when the answer arrives.
        VoiceLicense.ensure(this, {
            checkingSubscription = false
            if (isActiveSettings()) showSettings()
        }, {
            checkingSubscription = false
            gateMessage = it
            if (isActiveSettings()) showGate()
        }, forceOnline = false, openAccountOnDenied = true)
    }

    /**
     * True only while the activity is not destroyed, not finishing, and at least STARTED, so late
     * answers do not rebuild the views of a screen the user has left.
     */
    private fun isActiveSettings(): Boolean =
        !closed && !isFinishing && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /**
     * Drops references into the previous view tree before building a new one, so later refreshes
     * never write to detached views.
     */
    private fun render() {
        sampleInput = null
        engineChoices = null
        voiceButtons.clear()
        val root = Ui.column(this).apply { setBackgroundColor(Ui.background) }
        Ui.insets(this, root)
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(this@VoiceSettingsActivity, 16), Ui.dp(this@VoiceSettingsActivity, 10),
                Ui.dp(this@VoiceSettingsActivity, 16), Ui.dp(this@VoiceSettingsActivity, 10))
            addView(Ui.button(this@VoiceSettingsActivity, "‹").apply {
                contentDescription = "Назад"
                setOnClickListener { saveAndFinish() }
            }, LinearLayout.LayoutParams(Ui.dp(this@VoiceSettingsActivity, 48), Ui.dp(this@VoiceSettingsActivity, 48)))
            addView(Ui.column(this@VoiceSettingsActivity).apply {
                addView(Ui.text(this@VoiceSettingsActivity, when (section) {
                    "audio" -> "Озвучка"
                    "audio_more" -> "Параметры озвучки"
                    "ocr" -> "Распознавание"
                    "diagnostics" -> "Диагностика"
                    "workspace" -> "Рабочий экран"
                    else -> "Настройки"
                }, 25f, bold = true))
                addView(Ui.text(this@VoiceSettingsActivity, profile.gameName, 13f, Ui.muted))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = Ui.dp(this@VoiceSettingsActivity, 14)
            })
        })
        // Every section writes into this column; the scroll view takes all height left over by the
        // header and, in the audio section, the bottom button.
        val body = Ui.column(this, 16)
        root.addView(ScrollView(this).apply { addView(body) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        when (section) {
            "audio" -> audio(body)
            "audio_more" -> advanced(body)
            "ocr" -> recognition(body)
            "workspace" -> workspace(body)
            "diagnostics" -> diagnostics(body)
            else -> overview(body)
        }
        // The status line goes after the section content. On the first render the speech output
        // does not exist yet, so it shows the connecting placeholder until the status callback
        // replaces it.
        state = Ui.text(this, speech?.statusMessage ?: "Подключаю озвучку…", 12f, Ui.muted).also {
            body.addView(it, margin(12))
        }
        body.addView(Ui.gap(this, 12))
        // Only the audio section gets a save button, added to the root below the scroll view so it
        // stays visible while the body scrolls.
        if (section == "audio") root.addView(Ui.button(this, "Сохранить и вернуться", Ui.mint).apply {
            setOnClickListener { saveAndFinish() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 54)).apply {
            setMargins(Ui.dp(this@VoiceSettingsActivity, 16), Ui.dp(this@VoiceSettingsActivity, 6),
                Ui.dp(this@VoiceSettingsActivity, 16), Ui.dp(this@VoiceSettingsActivity, 12))
        })
        setContentView(root)
        // Fills the voice buttons registered during this render and rebuilds the engine list if
        // one was created.
        refreshVoices()
    }

    /**
     * Builds the landing page: a card for the current game that opens its editor, followed by
     * navigation cards whose subtitles summarize the current settings.
     */
    private fun overview(body: LinearLayout) {
        val currentGame = GameProfiles(this).current()
        Ui.card(this, 12).apply {
            id = R.id.current_game_card
            addView(LinearLayout(this@VoiceSettingsActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                val art = Ui.avatar(this@VoiceSettingsActivity, R.drawable.cover_coast, "Текущая игра")
                // When GameArt.show reports false, the cover could not be shown, so a generic icon
                // replaces the default cover image.
                if (!GameArt.show(this@VoiceSettingsActivity, art, currentGame.cover)) {
                    art.setImageResource(R.drawable.ic_wave)
                }
                addView(art, LinearLayout.LayoutParams(Ui.dp(this@VoiceSettingsActivity, 76),
                    Ui.dp(this@VoiceSettingsActivity, 114)))
                addView(Ui.column(this@VoiceSettingsActivity).apply {
                    addView(Ui.text(this@VoiceSettingsActivity, profile.gameName, 22f, bold = true))
                    addView(Ui.text(this@VoiceSettingsActivity, "Текущая игра", 13f, Ui.muted), margin(6))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = Ui.dp(this@VoiceSettingsActivity, 16)
                })
                addView(Ui.text(this@VoiceSettingsActivity, "›", 28f, Ui.muted))
            })
            setOnClickListener {
                startActivity(Intent(this@VoiceSettingsActivity, GameEditActivity::class.java)
                    .putExtra("game_id", currentGame.id))
            }
            body.addView(this)
        }
        // The first matching case wins. If the pack mode is enabled for the current game, the
        // subtitle names the OGG source (server when streamed, phone otherwise) even when
        // onlineSpeech is false. Otherwise an online provider title or the offline mode title is
        // shown.
        nav(body, "♫", "Озвучка", when {
            professional.enabled(currentGame) -> if (professional.streamed(currentGame.id)) {
                "Онлайн · OGG с сервера"
            } else {
                "Онлайн · OGG с телефона"
            }
            profile.onlineSpeech -> "Онлайн · ${profile.onlineProvider.title}"
            else -> "Офлайн · ${modeTitle()}"
        }, Ui.mint) { open("audio") }
        nav(body, "♧", "Персонажи",
            "Персонажей: ${CharacterProfiles(this).roster().size} · голоса и портреты", Ui.purple,
            R.id.open_characters) {
            startActivity(Intent(this, CharacterSettingsActivity::class.java))
        }
        nav(body, "⌗", "Распознавание", if (OcrPreferences(this).adapted) {
            "GTA VI · адаптированный"
        } else {
            "Универсальный"
        }, Ui.ink, R.id.ocr_profile) { open("ocr") }
        // A missing "camera_workspace_v2" preference counts as true, which is the same default
        // that the workspace section uses.
        nav(body, "▣", "Рабочий экран", if (
            getSharedPreferences("synelia", MODE_PRIVATE).getBoolean("camera_workspace_v2", true)
        ) "Версия 2.0" else "Классический", Ui.mint, R.id.workspace_version) { open("workspace") }
        nav(body, "≋", "Диагностика",
            "Живая очередь и время обработки", Ui.purple) { open("diagnostics") }
        nav(body, "♡", "Сообщество",
            "Версии озвучки · персонажи · избранное", Ui.mint, R.id.open_community) {
            startActivity(Intent(this, CommunityActivity::class.java))
        }
        // The update entry exists only when the boolean resource enables the in-app updater.
        if (resources.getBoolean(R.bool.in_app_updater_enabled)) {
            nav(body, "↓", "Обновление",
                "Новая версия и описание изменений", Ui.purple, R.id.open_update) {
                startActivity(Intent(this, UpdateActivity::class.java))
            }
        }
    }

    /**
     * Offers two layout variants as selectable cards. A click writes the choice to the "synelia"
     * preferences and restyles both cards in place without a full render.
     */
    private fun workspace(body: LinearLayout) {
        val preferences = getSharedPreferences("synelia", MODE_PRIVATE)
        body.addView(Ui.text(this, "Выбери удобный вид", 23f, bold = true))
        body.addView(Ui.text(this,
            "Камера, распознавание и голоса работают одинаково в обоих вариантах.",
            14f, Ui.muted), margin(8))
        // Pairs of the variant a card stands for (true for version 2) and the card itself, filled
        // by the loop below and walked by refresh.
        val cards = mutableListOf<Pair<Boolean, LinearLayout>>()
        // Highlights the card matching the stored workspace version.
        fun refresh() {
            // The same default of true as on the overview, so a fresh install shows version 2 as
            // selected.
            val modern = preferences.getBoolean("camera_workspace_v2", true)
            cards.forEach { (value, card) ->
                val selected = modern == value
                card.isSelected = selected
                // Each refresh installs a new drawable: the selected card gets a 2 dp mint stroke
                // and the other card a 1 dp border stroke on the same surface colour.
                card.background = GradientDrawable().apply {
                    setColor(Ui.surface)
                    cornerRadius = Ui.dp(this@VoiceSettingsActivity, 20).toFloat()
                    setStroke(Ui.dp(this@VoiceSettingsActivity, if (selected) 2 else 1),
                        if (selected) Ui.mint else Ui.border)
                }
                (card.getChildAt(0) as TextView).text =
                    (if (selected) "●  " else "○  ") +
                        if (value) "Версия 2.0" else "Классический"
            }
        }
        // The classic card is added first and version 2 second, which fixes their order on screen.
        listOf(false, true).forEach { modern ->
            val card = Ui.card(this, 18).apply {
                id = if (modern) R.id.workspace_modern else R.id.workspace_classic
                isClickable = true
                isFocusable = true
                contentDescription = if (modern) {
                    "Выбрать рабочий экран 2.0"
                } else {
                    "Выбрать классический рабочий экран"
                }
                setOnClickListener {
                    preferences.edit().putBoolean("camera_workspace_v2", modern).apply()
                    refresh()
                }
                // The title starts empty because refresh writes it together with the filled or
                // empty marker; refresh reads this view as child 0, so it must stay the first
                // child of the card.
                addView(Ui.text(this@VoiceSettingsActivity, "", 20f,
                    if (modern) Ui.mint else Ui.ink, true))
                addView(Ui.text(this@VoiceSettingsActivity, if (modern) {
                    "Крупная камера, лёгкие кнопки, портрет говорящего и следующая реплика. Лог всегда под рукой."
                } else {
                    "Привычный экран с карточкой субтитров и цветными кнопками."
                }, 14f, Ui.muted), margin(10))
                if (modern) addView(Ui.text(this@VoiceSettingsActivity,
                    "Шрифт подстраивается под длинную реплику. Весь текст остаётся доступным для прокрутки.",
                    12f, Ui.muted), margin(10))
                cards += modern to this
                body.addView(this, margin(16))
            }
        }
        // Draws the initial selection once both cards exist; before this the titles are blank.
        refresh()
    }

    /**
     * Adds a clickable card with an icon, a title, a subtitle of at most two lines and a trailing
     * arrow, and runs `action` on click. idValue defaults to NO_ID; with that default the card
     * keeps no fixed id.
     */
    private fun nav(
        body: LinearLayout,
        icon: String,
        title: String,
        subtitle: String,
        color: Int,
        idValue: Int = View.NO_ID,
        action: () -> Unit
    ) {
        Ui.card(this, 16).apply {
            id = idValue
            minimumHeight = Ui.dp(this@VoiceSettingsActivity, 84)
            isClickable = true
            isFocusable = true
            setOnClickListener { action() }
            addView(LinearLayout(this@VoiceSettingsActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(Ui.text(this@VoiceSettingsActivity, icon, 29f, color, true),
                    LinearLayout.LayoutParams(Ui.dp(this@VoiceSettingsActivity, 42),
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(Ui.column(this@VoiceSettingsActivity).apply {
                    addView(Ui.text(this@VoiceSettingsActivity, title, 19f, bold = true))
                    addView(Ui.text(this@VoiceSettingsActivity, subtitle, 12f, Ui.muted).apply {
                        maxLines = 2
                    }, margin(4))
                    // The characters entry is recognised by its id and is the only card that also
                    // gets a row of character previews.
                    if (idValue == R.id.open_characters) {
                        addView(CharacterPreviewRow(this@VoiceSettingsActivity,
                            CharacterProfiles(this@VoiceSettingsActivity).roster()).apply {
                                id = R.id.character_previews
                            }, margin(8))
                    }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = Ui.dp(this@VoiceSettingsActivity, 12)
                })
                addView(Ui.text(this@VoiceSettingsActivity, "›", 26f, Ui.muted))
            })
            body.addView(this, margin(10))
        }
    }

    /**
     * In online mode only online controls are built and the method returns early; the offline
     * branch builds the engine picker, engine notes, the neutral voice, the censorship toggle, the
     * advanced link and the voice test. The pack mode (productionOnline) counts as online even
     * when onlineSpeech is false.
     */
    private fun audio(body: LinearLayout) {
        val currentGame = games.current()
        val productionOnline = professional.enabled(currentGame)
        val onlineMode = productionOnline || profile.onlineSpeech
        Ui.card(this, 14).apply {
            addView(Ui.text(this@VoiceSettingsActivity, "Режим озвучки", 19f, bold = true))
            addView(RadioGroup(this@VoiceSettingsActivity).apply {
                listOf(
                    R.id.speech_mode_ordinary to "Офлайн",
                    R.id.speech_mode_online to "Онлайн · профессиональная озвучка"
                ).forEach { (id, title) ->
                    addView(RadioButton(this@VoiceSettingsActivity).apply {
                        this.id = id
                        text = title
                        textSize = 17f
                        minHeight = Ui.dp(this@VoiceSettingsActivity, 48)
                        setTextColor(Ui.ink)
                        buttonTintList = ColorStateList.valueOf(Ui.mint)
                    })
                }
                // The initial check is set before the listener is attached, so building the group
                // does not trigger a save and a re-render.
                check(if (onlineMode) R.id.speech_mode_online else R.id.speech_mode_ordinary)
                setOnCheckedChangeListener { _, checked ->
                    capture()
                    // Choosing offline while the pack mode is enabled also switches the pack off
                    // for this game; otherwise onlineMode would still come out true on the next
                    // render because productionOnline takes priority.
                    profile.onlineSpeech = checked == R.id.speech_mode_online
                    if (!profile.onlineSpeech && productionOnline) {
                        professional.enable(currentGame.id, false)
                    }
                    // Playback stops, the voice is reloaded for the new mode, and the section is
                    // rebuilt to show the other set of controls.
                    speech!!.stop()
                    speech!!.refreshVoice()
                    render()
                }
            }, margin(4))
            body.addView(this)
        }
        if (onlineMode) {
            // The provider choice is offered only outside the pack mode, where generated speech
            // comes from the selected service.
            if (!productionOnline) {
                body.addView(Ui.button(this,
                    "Сервис озвучки · ${profile.onlineProvider.title}  ▾").apply {
                    setOnClickListener {
                        val providers = OnlineVoiceProvider.entries
                        // Kept in `picker` so a configuration change or destroy can dismiss it;
                        // choosing an entry stores the provider, reloads the voice and rebuilds.
                        picker = AlertDialog.Builder(this@VoiceSettingsActivity)
                            .setTitle("Сервис онлайн-озвучки")
                            .setSingleChoiceItems(providers.map { it.title }.toTypedArray(),
                                providers.indexOf(profile.onlineProvider)) { dialog, index ->
                                dialog.dismiss()
                                capture()
                                profile.onlineProvider = providers[index]
                                speech!!.stop()
                                speech!!.refreshVoice()
                                render()
                            }
                            .show()
                    }
                }, margin(12, 48))
            }
            // The pack controls appear only for games the catalog supports.
            if (ProfessionalVoiceCatalog.availableFor(currentGame)) {
                body.addView(Ui.card(this, 14).apply {
                    addView(CheckBox(this@VoiceSettingsActivity).apply {
                        id = R.id.speech_mode_professional
                        text = "Режим пакета OGG"
                        setTextColor(Ui.ink)
                        isChecked = productionOnline
                        // Toggling the pack always sets onlineSpeech to true, so unchecking it
                        // leaves the screen in online mode with a provider rather than dropping
                        // back to offline.
                        setOnCheckedChangeListener { _, checked ->
                            capture()
                            profile.onlineSpeech = true
                            professional.enable(currentGame.id, checked)
                            speech!!.stop()
                            speech!!.refreshVoice()
                            render()
                        }
                    })
                    // The note appears only when the pack mode is on and the catalog reports a
                    // fallback for this game.
                    if (productionOnline && professional.fallback(currentGame.id)) {
                        addView(Ui.text(this@VoiceSettingsActivity,
                            "Если готовой записи нет, говорит Tiny.", 13f, Ui.muted), margin(4))
                    }
                    // Offered only outside the pack mode, where ready OGG files are an optional
                    // supplement to generated speech.
                    if (!productionOnline) {
                        addView(CheckBox(this@VoiceSettingsActivity).apply {
                            id = R.id.prefer_ready_ogg
                            text = "Использовать готовый OGG, если есть"
                            setTextColor(Ui.ink)
                            isChecked = profile.preferReadyOgg
                            setOnCheckedChangeListener { _, checked ->
                                capture()
                                profile.preferReadyOgg = checked
                                speech!!.stop()
                                render()
                            }
                        })
                    }
                    // The source choice matters whenever ready OGG files are used, either through
                    // the pack mode or through the preferReadyOgg option.
                    if (productionOnline || profile.preferReadyOgg) {
                        addView(RadioGroup(this@VoiceSettingsActivity).apply {
                            listOf(
                                R.id.ogg_from_server to "С сервера",
                                R.id.ogg_from_phone to "С телефона"
                            ).forEach { (id, title) ->
                                addView(RadioButton(this@VoiceSettingsActivity).apply {
                                    this.id = id
                                    text = title
                                    setTextColor(Ui.ink)
                                    minHeight = Ui.dp(this@VoiceSettingsActivity, 44)
                                })
                            }
                            check(if (professional.streamed(currentGame.id)) R.id.ogg_from_server
                            else R.id.ogg_from_phone)
                            // Stores the per-game choice between streaming from the server and
                            // using files on the phone, then reloads and rebuilds.
                            setOnCheckedChangeListener { _, checked ->
                                capture()
                                professional.useStreaming(currentGame.id, checked == R.id.ogg_from_server)
                                speech!!.stop()
                                speech!!.refreshVoice()
                                render()
                            }
                        })
                    }
                }, margin(12))
            }
            if (productionOnline || profile.preferReadyOgg) {
                // A positive count is shown as the number of lines on the device; zero means the
                // pack has not been downloaded yet.
                val size = professional.size(currentGame.id)
                nav(body, "♫", "Пакет OGG на телефоне",
                    if (size > 0) "$size реплик на устройстве" else "Пакет ещё не скачан",
                    Ui.mint, R.id.professional_voice_pack) { openProfessionalPack() }
            }
            // In pack mode only the censorship toggle and a link to the playback parameters
            // remain; with a generation provider, onlineOptions adds credits and a paid trial.
            if (productionOnline) {
                body.addView(SpeechOptionViews.censorship(this, profile) { speech!!.stop() }, margin(12))
                nav(body, "⚙", "Параметры воспроизведения",
                    "Защита повторов · скорость", Ui.purple, R.id.audio_more) { open("audio_more") }
            } else {
                onlineOptions(body)
            }
            return
        }
        // The three items map by index: 0 selects the built-in engine package, 1 returns to
        // Android voices, and 2 goes through selectRuVoice, which may show an install dialog
        // instead.
        body.addView(Ui.button(this, "${modeTitle()}  ▾").apply {
            id = R.id.speech_mode
            setOnClickListener {
                picker = AlertDialog.Builder(this@VoiceSettingsActivity)
                    .setTitle("Способ озвучки")
                    .setItems(arrayOf(
                        "Tiny · встроенные голоса",
                        "Голоса Android",
                        "Silero · RuVoice (отдельно)"
                    )) { _, index ->
                        capture()
                        when (index) {
                            0 -> {
                                speech!!.selectEngine("synelia.tiny.voca")
                                render()
                            }
                            2 -> selectRuVoice()
                            else -> {
                                // Leaving either the built-in engine or the RuVoice package
                                // restores a previously used engine; from any other engine, option
                                // 1 only turns off neural voices.
                                if (profile.enginePackage == "ru.kost.ruvoice" ||
                                    profile.enginePackage == "synelia.tiny.voca") {
                                    // Return to the engine used before RuVoice, if it is still installed.
                                    val before = getSharedPreferences("synelia", MODE_PRIVATE)
                                        .getString("engine_before_ruvoice", "").orEmpty()
                                    // takeIf gives null when the saved package is no longer
                                    // installed, and orEmpty turns that into "", the entry that
                                    // refreshEngineChoices labels as the system default. For
                                    // example, a saved package that has been uninstalled ends on
                                    // the system engine.
                                    speech!!.selectEngine(before.takeIf {
                                        RuVoiceEngine.hasEngine(this@VoiceSettingsActivity, it)
                                    }.orEmpty())
                                } else {
                                    speech!!.selectNeural(false)
                                }
                                render()
                            }
                        }
                    }
                    .show()
            }
        }, margin(0, 54))
        // Explanatory card shown only while the built-in engine package is selected.
        if (profile.enginePackage == "synelia.tiny.voca") {
            body.addView(Ui.card(this@VoiceSettingsActivity, 12).apply {
                addView(Ui.text(this@VoiceSettingsActivity,
                    "Tiny · два голоса внутри", 18f, Ui.mint, bold = true))
                addView(Ui.text(this@VoiceSettingsActivity,
                    "Русская озвучка работает на телефоне без загрузки голосов. Назначайте мужской и женский голоса " +
                        "персонажам и создавайте свои варианты высоты, скорости и громкости.",
                    13f, Ui.muted), margin(6))
            }, margin(12))
        }
        // Shown only for the RuVoice package when neural voices are off, with a button that opens
        // the engine's settings.
        if (!profile.neural && profile.enginePackage == "ru.kost.ruvoice") {
            body.addView(Ui.card(this@VoiceSettingsActivity, 12).apply {
                addView(Ui.text(this@VoiceSettingsActivity,
                    "Silero на телефоне", 17f, bold = true))
                addView(Ui.text(this@VoiceSettingsActivity,
                    "Русская нейроозвучка без интернета. Сначала попробуй Ксению и Евгения. " +
                        "При первом прослушивании голоса загружаются несколько секунд.",
                    13f, Ui.muted), margin(6))
                addView(Ui.button(this@VoiceSettingsActivity, "Настроить RuVoice").apply {
                    id = R.id.ruvoice_settings
                    setOnClickListener { openEngineSettings() }
                }, margin(8, 48))
            }, margin(12))
        }
        // Lets the user pick 1 to 3 parallel neural workers.
        if (profile.neural) {
            body.addView(Ui.card(this@VoiceSettingsActivity).apply {
                addView(Ui.text(this@VoiceSettingsActivity,
                    "Параллельная подготовка", 17f, bold = true))
                addView(RadioGroup(this@VoiceSettingsActivity).apply {
                    orientation = RadioGroup.HORIZONTAL
                    id = R.id.parallel_generators
                    // Each button gets a generated id so the RadioGroup can keep exactly one
                    // checked; a click saves the count and reloads the voice so the new worker
                    // count is used.
                    for (count in 1..3) addView(RadioButton(this@VoiceSettingsActivity).apply {
                        id = View.generateViewId()
                        text = count.toString()
                        textSize = 18f
                        setTextColor(Ui.ink)
                        minimumHeight = Ui.dp(this@VoiceSettingsActivity, 48)
                        buttonTintList = ColorStateList.valueOf(Ui.mint)
                        isChecked = profile.neuralWorkers == count
                        setOnClickListener {
                            profile.neuralWorkers = count
                            speech!!.refreshVoice()
                        }
                    }, RadioGroup.LayoutParams(0, Ui.dp(this@VoiceSettingsActivity, 50), 1f))
                }, margin(8))
                addView(Ui.text(this@VoiceSettingsActivity,
                    "По умолчанию 1. Для 2–3 нужно больше памяти; ускорение зависит от телефона.",
                    12f, Ui.muted), margin(4))
            }, margin(12))
        }
        body.addView(Ui.card(this, 12).apply {
            addView(LinearLayout(this@VoiceSettingsActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                // Avatar for the neutral voice: the wave icon tinted purple and padded inside a 64
                // by 76 dp frame.
                addView(Ui.avatar(this@VoiceSettingsActivity, R.drawable.ic_wave, "Нейтральный голос").apply {
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    setPadding(Ui.dp(this@VoiceSettingsActivity, 14), Ui.dp(this@VoiceSettingsActivity, 14),
                        Ui.dp(this@VoiceSettingsActivity, 14), Ui.dp(this@VoiceSettingsActivity, 14))
                    imageTintList = ColorStateList.valueOf(Ui.purple)
                }, LinearLayout.LayoutParams(
                    Ui.dp(this@VoiceSettingsActivity, 64), Ui.dp(this@VoiceSettingsActivity, 76)
                ))
                addView(Ui.column(this@VoiceSettingsActivity).apply {
                    addView(Ui.text(this@VoiceSettingsActivity, "Нейтральный голос", 17f, Ui.purple,
                        true))
                    addView(LinearLayout(this@VoiceSettingsActivity).apply {
                        addView(Ui.button(this@VoiceSettingsActivity, "Выбрать голос  ▾").apply {
                            id = R.id.neutral_voice
                            textSize = 13f
                            setOnClickListener { chooseVoice() }
                            // Registered under the null key, so refreshVoices labels it with the
                            // neutral voice name instead of a role voice.
                            voiceButtons[null] = this
                        }, LinearLayout.LayoutParams(0, Ui.dp(this@VoiceSettingsActivity, 48), 1f))
                        addView(Ui.button(this@VoiceSettingsActivity, "▶", Ui.mint).apply {
                            id = R.id.preview_neutral_voice
                            contentDescription = "Прослушать нейтральный голос"
                            setOnClickListener { previewRole(null) }
                        }, LinearLayout.LayoutParams(
                            Ui.dp(this@VoiceSettingsActivity, 48), Ui.dp(this@VoiceSettingsActivity, 48)
                        ).apply { marginStart = Ui.dp(this@VoiceSettingsActivity, 8) })
                    }, margin(6, 48))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = Ui.dp(this@VoiceSettingsActivity, 12)
                })
            })
            addView(Ui.text(this@VoiceSettingsActivity, "Для реплик без имени и всех, кому не назначен голос. " +
                "Голоса героев настраиваются в разделе «Персонажи».", 12f, Ui.muted), margin(8))
        }, margin(12))
        // Any change to the censorship option stops current playback, so the next preview uses the
        // new setting.
        body.addView(SpeechOptionViews.censorship(this, profile) { speech!!.stop() }, margin(12))
        nav(body, "⚙", "Дополнительные параметры",
            "Защита повторов · скорость · движок", Ui.purple, R.id.audio_more) { open("audio_more") }
        // The voice test goes last; it recreates sampleInput for this tree.
        test(body)
    }

    /**
     * Builds the online controls for a generation provider: a credits card that loads the balance
     * when signed in, a paid trial phrase with emotion and, for VOXCPM, a voice role, plus a
     * full-buffer switch for VOXCPM.
     */
    private fun onlineOptions(body: LinearLayout) {
        val api = CommunityApi(this)
        val credits = Ui.text(this, "", 14f, Ui.mint)
        // Hidden until loadBalance finds a pack and a test billing mode.
        val pack = Ui.button(this, "Тестовое пополнение").apply { visibility = View.GONE }
        Ui.card(this, 14).apply {
            addView(Ui.text(this@VoiceSettingsActivity, "Кредиты озвучки", 18f, bold = true))
            addView(Ui.text(this@VoiceSettingsActivity,
                "1 кредит за символ при генерации. Готовые OGG воспроизводятся без списания.",
                13f, Ui.muted), margin(6))
            addView(credits, margin(8))
            addView(pack, margin(6, 48))
            addView(Ui.button(this@VoiceSettingsActivity,
                if (api.signedIn) "Обновить баланс" else "Войти в аккаунт").apply {
                setOnClickListener {
                    if (api.signedIn) loadBalance(api, credits, pack)
                    else VoiceLicense.showAccount(this@VoiceSettingsActivity)
                }
            }, margin(6, 46))
            body.addView(this, margin(12))
        }
        // When signed in, the first load is deferred through the view's message queue instead of
        // starting while the card is still being assembled.
        if (api.signedIn) credits.post { loadBalance(api, credits, pack) }
        else credits.text = "Войдите для проверки баланса."
        Ui.card(this, 14).apply {
            addView(Ui.text(this@VoiceSettingsActivity, "Пробная фраза", 18f, bold = true))
            // Holds the shared trial phrase, limited to 450 characters.
            sampleInput = EditText(this@VoiceSettingsActivity).apply {
                setText(sample)
                setTextColor(Ui.ink)
                maxLines = 3
                filters = arrayOf(InputFilter.LengthFilter(450))
            }
            addView(sampleInput, margin(6))
            // Only VOXCPM gets a role choice; for other providers roleSpinner is null, and the
            // preview passes a null role.
            val roleSpinner = if (profile.onlineProvider == OnlineVoiceProvider.VOXCPM) Spinner(this@VoiceSettingsActivity).also { spinner ->
                addView(Ui.text(this@VoiceSettingsActivity, "Голос пробы", 14f), margin(8))
                spinner.adapter = ArrayAdapter(
                    this@VoiceSettingsActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    VoiceRole.entries.map { it.title }
                )
                spinner.contentDescription = "Голос пробы"
                // Spinner positions match VoiceRole ordinals because the adapter lists
                // VoiceRole.entries in their declared order.
                spinner.setSelection(profile.testVoiceRole.ordinal)
                addView(spinner, margin(6, 44))
            } else null
            // linkedMapOf keeps insertion order, so spinner position i pairs with the i-th value;
            // for example, position 2 sends "laughter".
            val emotions = linkedMapOf(
                "Нейтрально" to "neutral",
                "Радость" to "joy",
                "Смех" to "laughter",
                "Злость" to "anger",
                "Грусть" to "sadness",
                "Шёпот" to "whisper"
            )
            val emotionSpinner = Spinner(this@VoiceSettingsActivity).apply {
                adapter = ArrayAdapter(this@VoiceSettingsActivity,
                    android.R.layout.simple_spinner_dropdown_item, emotions.keys.toList())
                contentDescription = "Эмоция пробы"
            }
            addView(emotionSpinner, margin(6, 44))
            addView(Ui.button(this@VoiceSettingsActivity,
                "Прослушать пробу · за кредиты").apply {
                setOnClickListener {
                    capture()
                    // getOrNull turns an invalid position, such as -1 when nothing is selected,
                    // into a null role, and a null role leaves the stored test role unchanged.
                    val role = roleSpinner?.let { VoiceRole.entries.getOrNull(it.selectedItemPosition) }
                    if (role != null) profile.testVoiceRole = role
                    // A blank phrase starts no preview.
                    if (sample.isNotBlank()) speech!!.previewOnline(
                        sample,
                        emotions.values.elementAt(emotionSpinner.selectedItemPosition),
                        profile.testVoiceRole
                    )
                }
            }, margin(8, 48))
            body.addView(this, margin(12))
        }
        // VOXCPM only: when on, the whole line is received before playback starts; a change stops
        // current speech.
        if (profile.onlineProvider == OnlineVoiceProvider.VOXCPM) {
            body.addView(Switch(this@VoiceSettingsActivity).apply {
                text = "Получать реплику целиком перед воспроизведением"
                setTextColor(Ui.ink)
                minHeight = Ui.dp(this@VoiceSettingsActivity, 48)
                isChecked = profile.voxcpmFullBuffer
                setOnCheckedChangeListener { _, checked ->
                    profile.voxcpmFullBuffer = checked
                    speech!!.stop()
                }
            }, margin(10))
        }
        body.addView(SpeechOptionViews.censorship(this, profile) { speech!!.stop() }, margin(12))
        nav(body, "⚙", "Параметры воспроизведения",
            "Защита повторов · скорость", Ui.purple, R.id.audio_more) { open("audio_more") }
    }

    /**
     * Fetches the credit balance on a background thread and applies the result on the UI thread.
     * Results are dropped if the activity is closed or a render has detached the credits view in
     * the meantime.
     */
    private fun loadBalance(api: CommunityApi, credits: TextView, pack: Button) {
        credits.text = "Проверяю баланс…"
        Thread {
            val result = runCatching { api.request("/live-voice/credits") }
            runOnUiThread {
                if (closed || !credits.isAttachedToWindow) return@runOnUiThread
                result.onSuccess {
                    credits.text = "Доступно кредитов: ${it.getInt("credits")}"
                    val packs = it.getJSONObject("packs")
                    // Only the first key of the "packs" object is offered, and only when
                    // "billing_mode" is "test".
                    val first = packs.keys().asSequence().firstOrNull()
                    if (it.optString("billing_mode") == "test" && first != null) {
                        pack.visibility = View.VISIBLE
                        pack.text = "Тестовое пополнение · ${packs.getJSONObject(first).getInt("credits")} кредитов"
                        // The button stays disabled while the order request is running and is
                        // re-enabled when the answer comes back, whether it succeeded or not.
                        pack.setOnClickListener {
                            pack.isEnabled = false
                            Thread {
                                val order = runCatching {
                                    api.request("/live-voice/test-orders", "POST", JSONObject().put("pack", first))
                                }
                                runOnUiThread {
                                    if (closed || !pack.isAttachedToWindow) return@runOnUiThread
                                    pack.isEnabled = true
                                    order.onSuccess {
                                        AlertDialog.Builder(this)
                                            .setTitle("Тестовый заказ создан")
                                            .setMessage(
                                                "Номер заказа: ${it.getString("id")}\n" +
                                                    "Реальная оплата недоступна."
                                            )
                                            .setPositiveButton("Закрыть", null)
                                            .show()
                                    }
                                    // An order failure is shown on the credits line, using the
                                    // exception message when it has one.
                                    order.onFailure {
                                        credits.text = it.message ?: "Не удалось создать заказ"
                                    }
                                }
                            }.start()
                        }
                    }
                }
                // A failed balance check also shows its exception message, or a fixed text when
                // the message is null.
                result.onFailure { credits.text = it.message ?: "Не удалось проверить баланс" }
            }
        }.start()
    }

    /**
     * Builds the playback parameters. The repeat and rate controls always appear; the pack mode
     * stops there, a VOXCPM provider adds catch-up, any non-pack mode adds the speaker-name
     * switch, and offline adds either neural quality or the engine list.
     */
    private fun advanced(body: LinearLayout) {
        body.addView(SpeechOptionViews.repeat(this, profile))
        // The rate is pushed straight to the speech output.
        body.addView(SpeechOptionViews.rate(this) { speech!!.rate = it }, margin(12))
        if (professional.enabled(games.current())) return
        if (profile.onlineSpeech && profile.onlineProvider == OnlineVoiceProvider.VOXCPM) {
            body.addView(Ui.card(this, 12).apply {
                addView(catchUpSwitch())
                addView(Ui.text(this@VoiceSettingsActivity, "Когда в очереди две фразы или больше, " +
                    "Титрик ускоряет целиком полученную реплику до ×1,5.", 12f, Ui.muted))
            }, margin(12))
        }
        body.addView(Ui.card(this, 12).apply {
            addView(Switch(this@VoiceSettingsActivity).apply {
                id = R.id.skip_speaker
                text = "Не произносить имя"
                textSize = 15f
                setTextColor(Ui.ink)
                minHeight = Ui.dp(this@VoiceSettingsActivity, 46)
                // The "skipSpeaker" preference defaults to true, so names are not spoken unless
                // the user turns the switch off.
                isChecked = getSharedPreferences("synelia", MODE_PRIVATE).getBoolean("skipSpeaker", true)
                setOnCheckedChangeListener { _, checked ->
                    getSharedPreferences("synelia", MODE_PRIVATE).edit().putBoolean("skipSpeaker", checked).apply()
                }
            })
            addView(Ui.text(this@VoiceSettingsActivity,
                "Подпись говорящего остаётся на экране, озвучивается сама реплика.", 12f, Ui.muted))
        }, margin(12))
        // Online modes stop here because the controls below apply only to local engines.
        if (profile.onlineSpeech) return
        if (profile.neural) body.addView(Ui.card(this, 12).apply {
            addView(Ui.text(this@VoiceSettingsActivity, "Качество нейроголоса", 17f, bold = true))
            val options = LinearLayout(this@VoiceSettingsActivity).apply { id = R.id.voice_quality }
            val buttons = mutableListOf<Pair<Int, Button>>()
            // Marks the button whose step count equals the stored neuralSteps; it is called after
            // each click and once after all buttons exist.
            fun updateSelection() = buttons.forEach { (value, button) ->
                button.isSelected = profile.neuralSteps == value
                button.backgroundTintList = ColorStateList.valueOf(if (button.isSelected) Ui.mint else Ui.elevated)
                button.setTextColor(if (button.isSelected) Ui.background else Ui.ink)
            }
            // Three presets of 3, 5 and 8 steps; only the first button has no start margin, so the
            // gaps sit between buttons.
            listOf(3 to "Быстро", 5 to "Баланс", 8 to "Выше").forEachIndexed { index, (value, title) ->
                options.addView(Ui.button(this@VoiceSettingsActivity,
                    "$title\n$value шага").apply {
                    textSize = 12f
                    minWidth = 0
                    minimumWidth = 0
                    setPadding(Ui.dp(this@VoiceSettingsActivity, 4), 0, Ui.dp(this@VoiceSettingsActivity, 4), 0)
                    setOnClickListener {
                        speech!!.stop()
                        profile.neuralSteps = value
                        updateSelection()
                    }
                    buttons += value to this
                }, LinearLayout.LayoutParams(0, Ui.dp(this@VoiceSettingsActivity, 56), 1f).apply {
                    if (index != 0) marginStart = Ui.dp(this@VoiceSettingsActivity, 6)
                })
            }
            updateSelection()
            addView(options, margin(10))
            addView(Ui.text(this@VoiceSettingsActivity,
                "Больше шагов требуют больше времени на расчёт.", 12f, Ui.muted), margin(8))
            // Here a catch-up change also reloads the voice, unlike the VOXCPM card, which uses
            // the default no-op callback.
            addView(catchUpSwitch { speech!!.refreshVoice() })
        }, margin(12)) else body.addView(Ui.card(this, 12).apply {
            addView(Ui.text(this@VoiceSettingsActivity, "Движок озвучки", 17f, bold = true))
            addView(Ui.text(this@VoiceSettingsActivity,
                "Выбери установленный движок. Голоса сохраняются отдельно для каждого.",
                12f, Ui.muted), margin(6))
            // Left empty here; refreshVoices at the end of render, and later status callbacks,
            // fill it through refreshEngineChoices.
            engineChoices = Ui.column(this@VoiceSettingsActivity).also { addView(it, margin(8)) }
            addView(Ui.button(this@VoiceSettingsActivity, "Установить голоса").apply {
                setOnClickListener { openEngineSettings() }
            }, margin(8))
        }, margin(12))
    }

    /**
     * Switch for automatic ×1.5 catch-up when lines are queued; onChange runs after the preference
     * is written.
     */
    private fun catchUpSwitch(onChange: () -> Unit = {}) =
        Switch(this).apply {
            text = "Автоускорение ×1,5 при очереди"
            setTextColor(Ui.ink)
            isChecked = profile.autoCatchUp
            minHeight = Ui.dp(this@VoiceSettingsActivity, 48)
            setOnCheckedChangeListener { _, checked ->
                profile.autoCatchUp = checked
                onChange()
            }
        }

    /**
     * Lists the system default ("") followed by the engines installed for the speech output,
     * marking the selected package with a check and a purple button. It needs both the container
     * and the speech output to exist.
     */
    private fun refreshEngineChoices() {
        val container = engineChoices ?: return
        val output = speech ?: return
        val choices = listOf("" to "Системный по умолчанию") +
            output.installedEngines.map { it.name to it.label.toString() }
        // Skip rebuilding when neither the engine list nor the selection changed.
        val marker = choices.toString() + profile.enginePackage
        if (container.tag == marker) return
        container.tag = marker
        // A new container has a null tag, so the first call after each render always builds the
        // buttons.
        container.removeAllViews()
        choices.forEach { (packageName, title) ->
            Ui.button(this,
                (if (profile.enginePackage == packageName) "✓  " else "") + title,
                if (profile.enginePackage == packageName) Ui.purple else null).apply {
                textSize = 13f
                setOnClickListener {
                    capture()
                    // Picking an engine stores it through the speech output and rebuilds, which
                    // also moves the check mark.
                    speech!!.selectEngine(packageName)
                    render()
                }
                container.addView(this, margin(6, 48))
            }
        }
    }

    /**
     * The order decides ties: the built-in engine package is checked before the neural flag, so
     * neural = true with that package still shows the built-in title.
     */
    private fun modeTitle() = when {
        profile.enginePackage == "synelia.tiny.voca" -> "Tiny · встроенные голоса"
        profile.neural -> "Нейроголоса · Supertonic"
        profile.enginePackage == "ru.kost.ruvoice" -> "Silero · RuVoice"
        else -> "Голоса Android"
    }

    /**
     * When RuVoiceEngine.installed is false, shows a download dialog and changes nothing.
     * Otherwise it records the current engine for a later switch back, selects the RuVoice package
     * and rebuilds.
     */
    private fun selectRuVoice() {
        if (!RuVoiceEngine.installed(this)) {
            picker = AlertDialog.Builder(this)
                .setTitle("Установить RuVoice")
                .setMessage(
                    "Один раз установи RuVoice 1.1.3 с голосами " +
                        "(около 233 МБ), затем снова выбери " +
                        "«Silero · RuVoice». Нужен телефон ARM64. Скачивание откроется в браузере; " +
                        "после установки озвучка работает без интернета."
                )
                .setPositiveButton("Скачать RuVoice") {
                    _, _ ->
                    try {
                        // Without an app that can open the link, a toast tells the user to open
                        // the page in a browser.
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://ruvoice.example/releases/download/v1.1.3/ruvoice-tts-1.1.3.apk")))
                    } catch (_: ActivityNotFoundException) {
                        Toast.makeText(this,
                            "Открой ruvoice.example/releases в браузере",
                            Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton("Позже", null)
                .show()
            return
        }
        // Remember the previous engine so that switching back can restore it.
        if (profile.enginePackage != "ru.kost.ruvoice") {
            getSharedPreferences("synelia", MODE_PRIVATE).edit()
                .putString("engine_before_ruvoice", profile.enginePackage).apply()
        }
        // Selection goes through the speech output, which owns the engine choice stored in
        // preferences.
        speech!!.selectEngine("ru.kost.ruvoice")
        render()
    }

    /**
     * For the built-in engine, the voice picker is the place to install voices; other engines
     * receive the standard install-TTS-data intent.
     */
    private fun openEngineSettings() {
        if (profile.enginePackage == "synelia.tiny.voca") {
            chooseVoice()
            return
        }
        try {
            // With an empty package the intent is left open to any engine; without a matching
            // activity a toast points to the phone's speech settings.
            startActivity(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).apply {
                if (profile.enginePackage.isNotBlank()) setPackage(profile.enginePackage)
            })
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Откройте настройки синтеза речи телефона", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds the voice test card with an input for the phrase, a play button that previews the
     * neutral voice, and a stop button.
     */
    private fun test(body: LinearLayout) {
        Ui.card(this).apply {
            addView(Ui.text(this@VoiceSettingsActivity, "Проверка голоса", 17f, bold = true))
            sampleInput = Ui.edit(this@VoiceSettingsActivity, sample,
                "Введите реплику", 3).also {
                it.id = R.id.test_voice_text
            }
            addView(sampleInput, margin(10))
            addView(LinearLayout(this@VoiceSettingsActivity).apply {
                addView(Ui.button(this@VoiceSettingsActivity, "▶  Послушать", Ui.mint).apply {
                    id = R.id.play_test_voice
                    setOnClickListener { previewRole(null) }
                }, LinearLayout.LayoutParams(0, Ui.dp(this@VoiceSettingsActivity, 50), 1f))
                addView(Ui.button(this@VoiceSettingsActivity, "■").apply {
                    contentDescription = "Остановить пробу"
                    setOnClickListener { speech!!.stop() }
                }, LinearLayout.LayoutParams(
                    Ui.dp(this@VoiceSettingsActivity, 50), Ui.dp(this@VoiceSettingsActivity, 50)
                ).apply { marginStart = Ui.dp(this@VoiceSettingsActivity, 8) })
            }, margin(10))
            body.addView(this, margin(14))
        }
    }

    /**
     * Shows the recognition profile choice for the current game, the option to skip game
     * objectives, and, for every game except "gta6", a field to rename the game.
     */
    private fun recognition(body: LinearLayout) {
        val preferences = OcrPreferences(this)
        body.addView(Ui.text(this, "Профиль для ${profile.gameName}", 19f, bold = true))
        listOf(
            "Универсальный",
            "GTA VI · адаптация по записи"
        ).forEachIndexed { index, title ->
            val selected = preferences.adapted == (index == 1)
            body.addView(Ui.button(this,
                (if (selected) "✓  " else "") + title).apply {
                setOnClickListener {
                    preferences.adapted = index == 1
                    render()
                }
            }, margin(12, 58))
        }
        body.addView(Ui.text(this,
            "Сравните профили на одной сцене через камеру.",
            13f, Ui.muted), margin(16))
        body.addView(CheckBox(this).apply {
            id = R.id.ignore_pink_objectives
            text = "Пропускать задания и подсказки игры"
            setTextColor(Ui.ink)
            minHeight = Ui.dp(this@VoiceSettingsActivity, 52)
            isChecked = preferences.ignorePinkObjectives
            // Stored at once, without a rebuild, since nothing else on this screen depends on it.
            setOnCheckedChangeListener { _, checked ->
                preferences.ignorePinkObjectives = checked
            }
        }, margin(12))
        // The rename field is built only when the current game id differs from "gta6"; saving
        // writes gameName and rebuilds so the header shows it.
        if (GameProfiles(this).current().id != "gta6") {
            val editor = Ui.edit(this, profile.gameName, "Название игры")
            body.addView(editor, margin(20))
            body.addView(Ui.button(this, "Сохранить название").apply {
                setOnClickListener {
                    profile.gameName = editor.text.toString()
                    render()
                }
            }, margin(8))
        }
    }

    /**
     * Builds the diagnostics page: the live queue dialog, the online log toggle, the report export
     * and the list of notice files.
     */
    private fun diagnostics(body: LinearLayout) {
        nav(body, "≋", "Живая очередь",
            "Все ожидающие и последние 3 произнесённые", Ui.mint,
            R.id.live_queue) {
            // Any previous journal dialog is dismissed before a new one is created, so at most one
            // is tracked and closed on destroy.
            journal?.dismiss()
            journal = SpeechJournalDialog(this).also { it.show() }
        }
        Ui.card(this, 15).apply {
            addView(Ui.text(this@VoiceSettingsActivity, "Онлайн-журнал", 19f, bold = true))
            addView(Ui.text(this@VoiceSettingsActivity, "Отправляет текст OCR и события озвучки. " +
                "Сервер хранит последние 10 минут.", 13f, Ui.muted), margin(7))
            // Local status text of the online log, separate from the activity's `state` field.
            val state = Ui.text(this@VoiceSettingsActivity, "", 13f, Ui.muted)
            // lateinit lets the click listener pass the button to refreshLive before the
            // assignment has finished.
            lateinit var toggle: Button
            toggle = Ui.button(this@VoiceSettingsActivity, "").apply {
                setOnClickListener {
                    if (LiveSpeechDiagnostics.enabled) {
                        LiveSpeechDiagnostics.stop()
                        refreshLive(toggle, state)
                    } else {
                        // Disabled while start is pending; refreshLive re-enables it and shows the
                        // message passed to the callback.
                        isEnabled = false
                        state.text = "Проверяю доступ…"
                        LiveSpeechDiagnostics.start(this@VoiceSettingsActivity, DiagnosticsMessageListener(this@VoiceSettingsActivity, toggle, state))
                    }
                }
            }
            refreshLive(toggle, state)
            addView(state, margin(12))
            addView(toggle, margin(7, 48))
            body.addView(this, margin(16))
        }
        body.addView(Ui.button(this, "Сохранить отчёт озвучки").apply {
            // Opens the system picker with a suggested file name; the export launcher does the
            // writing.
            setOnClickListener { export.launch("synelia-speech-report.json") }
        }, margin(16, 54))
        body.addView(Ui.text(this,
            "Тексты реплик, решения OCR, время, очередь и ошибки. Снимки камеры не сохраняются.",
            12f, Ui.muted), margin(8))
        body.addView(Ui.button(this, "Компоненты и лицензии").apply {
            setOnClickListener {
                // Only these asset paths are shown, joined by blank lines; the dialog does not
                // load the files' contents.
                val notices = listOf(
                    "licenses/THIRD_PARTY_NOTICES.txt",
                    "tiny/NOTICE.txt",
                    "tiny/LICENSE.txt",
                    "tiny/LICENSE-ruaccent.txt",
                    "tiny/RUNTIME_NOTICES.txt",
                    "characters/NOTICE.txt",
                    "characters/NOTICE-games.txt",
                    "censorship/NOTICE.txt",
                    "censorship/LICENSE-dictionary.txt"
                )
                picker = AlertDialog.Builder(this@VoiceSettingsActivity)
                    .setTitle("Компоненты и лицензии")
                    .setMessage(notices.joinToString("\n\n") { it })
                    .setPositiveButton("Понятно", null)
                    .show()
            }
        }, margin(16, 54))
    }

    /**
     * Sets the button caption from the current log state and always re-enables the button. A given
     * message replaces the status line; otherwise it shows the sent count when on, or the off
     * text.
     */
    internal fun refreshLive(
        button: Button,
        state: TextView,
        message: String? = null,
    ) {
        val enabled = LiveSpeechDiagnostics.enabled
        button.text = if (enabled) {
            "Выключить онлайн-журнал"
        } else "Включить онлайн-журнал"
        button.isEnabled = true
        state.text = message ?: if (enabled) {
            "Включён · отправлено ${LiveSpeechDiagnostics.sent}"
        } else "Выключен"
    }

    /**
     * Opens another instance of this activity for the given section; this one stays below it, and
     * the phrase is captured first so onSaveInstanceState and later renders keep it.
     */
    private fun open(value: String) {
        capture()
        startActivity(Intent(this, VoiceSettingsActivity::class.java).putExtra("section", value))
    }

    private fun openProfessionalPack() {
        startActivity(Intent(this, ProfessionalVoiceActivity::class.java))
    }

    /**
     * Gives every registered button the name of its voice (the neutral label for the null key),
     * then brings the engine list up to date.
     */
    private fun refreshVoices() {
        if (speech == null) return
        voiceButtons.forEach { (role, button) ->
            val title = role?.let { speech!!.voiceLabel(it) } ?: speech!!.neutralVoiceLabel()
            button.text = "$title  ▾"
        }
        refreshEngineChoices()
    }

    /**
     * Previews only when the speech output reports ready. A blank phrase is replaced with a fixed
     * line, and the text used is stored as the test text. A null role previews the neutral voice.
     */
    private fun previewRole(role: VoiceRole?) {
        if (speech?.ready == true) {
            capture()
            val text = sample.trim().ifBlank { "Нам пора уходить. Я буду ждать у машины." }
            profile.testText = text
            if (role == null) speech!!.previewNeutral(text) else speech!!.preview(role, text)
        } else state.text = "Голос ещё загружается. Дождитесь готовности."
    }

    /**
     * Does nothing but show a notice while no voices are available. Otherwise it opens the picker
     * with the current neutral voice preselected and allows an empty choice.
     */
    private fun chooseVoice() {
        if (speech!!.availableVoices.isEmpty()) {
            state.text = "Голоса ещё не готовы"
            return
        }
        val dialog = VoicePickerDialog(
            this,
            speech!!,
            speech!!.selectedNeutralVoice()?.name,
            { sampleInput?.text?.toString() ?: sample },
            "Нейтральный",
            neutral = true,
            onPick = { voice ->
                speech!!.selectNeutralVoice(voice)
                capture()
                previewRole(null)
                refreshVoices()
            }
        )
        dialog.show()
        picker = dialog
    }

    /**
     * Must run before anything that rebuilds views or leaves the screen, because render replaces
     * the input and its text would otherwise be lost.
     */
    private fun capture() {
        sampleInput?.let { sample = it.text.toString() }
    }

    /**
     * The phrase is stored only once the settings have been shown, since the speech output is
     * created there; leaving from the gate stores nothing.
     */
    private fun saveAndFinish() {
        if (speech != null) {
            capture()
            profile.testText = sample
        }
        finish()
    }

    /**
     * The captured phrase goes into the bundle so onCreate can restore it after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        capture()
        outState.putString("sample", sample)
        super.onSaveInstanceState(outState)
    }

    /**
     * Handles a configuration change in place: it re-checks the subscription, then closes the
     * picker, stops speech and rebuilds the settings for the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!VoiceLicense.subscriptionActive(this)) {
            requestSubscription()
            return
        }
        capture()
        picker?.dismiss()
        speech?.stop()
        showSettings()
    }

    /**
     * Every return to this screen re-checks the subscription and builds the settings if they are
     * not currently on screen, for example when the gate was shown.
     */
    override fun onResume() {
        super.onResume()
        if (!VoiceLicense.subscriptionActive(this)) {
            requestSubscription()
            return
        }
        // The status view is detached when the gate or nothing has been shown, or when a previous
        // tree was replaced; showSettings then renders and creates the speech output if needed.
        if (speech == null || !::state.isInitialized || state.parent == null || !state.isAttachedToWindow) showSettings()
        // Reloads the voice in case engines or voices changed while the activity was in the
        // background.
        speech?.refreshVoice()
        // These sections show data that other screens can change (current game, pack state,
        // credits, log state), so they are rebuilt on every resume once the speech output exists.
        if (
            (
                section == "overview" ||
                    section == "diagnostics" ||
                    (
                        section == "audio" && (
                            professional.enabled(games.current()) ||
                                profile.onlineSpeech
                            )
                    )
                ) && speech != null
        ) {
            val gameId = GameProfiles(this).current().id
            // After a game switch the phrase is reloaded from the stored test text; otherwise the
            // typed phrase is captured so the rebuild keeps it.
            if (gameId != shownGameId) {
                shownGameId = gameId
                sample = profile.testText
            } else {
                capture()
            }
            render()
        }
    }

    /**
     * Speech stops whenever the screen loses the foreground, including while another section of
     * this activity is open on top.
     */
    override fun onPause() {
        speech?.stop()
        super.onPause()
    }

    /**
     * `closed` is set first so callbacks arriving during teardown bail out; then the dialogs are
     * dismissed and the speech output is released.
     */
    override fun onDestroy() {
        closed = true
        picker?.dismiss()
        journal?.dismiss()
        speech?.close()
        super.onDestroy()
    }

    /**
     * Layout params with full width, a top margin in dp and a height in dp. Negative values such
     * as WRAP_CONTENT (the default) or MATCH_PARENT are passed through unchanged; for example,
     * margin(12, 48) gives a 12 dp top margin and a 48 dp height.
     */
    private fun margin(top: Int, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (height >= 0) Ui.dp(this, height) else height).apply {
            topMargin = Ui.dp(this@VoiceSettingsActivity, top)
        }
}
