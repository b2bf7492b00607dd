/*
 * Edits or creates one character profile on a single screen: its subtitle name, alternative names,
 * portrait or photo, shared role and personal voice. onCreate resolves the profile, overlays any
 * saved instance state, builds the views with render, and then creates the speech output whose
 * callbacks keep the voice button current. Name and alias edits stay in their fields until capture
 * copies them into `character`. Role, voice and portrait choices replace `character` at once. save
 * persists the profile, and onSaveInstanceState writes the same fields under the keys that
 * onCreate reads back.
 */
package ru.synelia

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.speech.tts.Voice
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

import org.json.JSONObject

import ru.synelia.core.CharacterProfile
import ru.synelia.core.NeuralVoices
import ru.synelia.core.VoiceRole
import ru.synelia.data.CharacterCatalog
import ru.synelia.data.CharacterProfiles
import ru.synelia.data.GameProfiles
import ru.synelia.speech.AndroidSpeechOutput
import ru.synelia.speech.ProfessionalVoiceCatalog
import ru.synelia.speech.VoicePreferences
import ru.synelia.ui.CharacterAvatar
import ru.synelia.ui.LocalPictures
import ru.synelia.ui.Ui
import ru.synelia.ui.VoicePickerDialog

/** Полноэкранная страница персонажа: имя, варианты, портрет и выбираемые голоса. */
class CharacterEditActivity : ComponentActivity() {
    /**
     * These are lazy so that each one is built only on first use, after the activity has a usable
     * context.
     */
    private val characters by lazy { CharacterProfiles(this) }
    private val preferences by lazy { VoicePreferences(this) }
    private val game by lazy { GameProfiles(this).current() }
    private val archive by lazy { ProfessionalVoiceCatalog(this) }
    /**
     * This is a getter, so archive.enabled(game) is asked again on every read, by render,
     * engineKey and the voice heading.
     */
    private val professional get() = archive.enabled(game)
    /**
     * This field is only ever replaced with a copy, never changed in place.
     */
    private lateinit var character: CharacterProfile
    private lateinit var nameInput: EditText
    private lateinit var aliasesInput: EditText
    private lateinit var sampleInput: EditText
    private lateinit var avatar: CharacterAvatar
    private lateinit var voiceButton: Button
    private lateinit var status: TextView
    private var speech: AndroidSpeechOutput? = null
    private var picker: Dialog? = null
    /**
     * onDestroy sets this flag. The background photo import and the speech status callback check
     * it so they stop touching views after teardown.
     */
    private var closed = false
    /**
     * The launcher must be registered as a field, before the activity starts. The import runs on a
     * plain thread, and its result is posted back to the UI thread.
     */
    private val photoPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        Thread {
            val result = runCatching { LocalPictures.importPicture(this, uri) }
            runOnUiThread {
                if (closed) return@runOnUiThread
                result.onSuccess {
                    character = character.copy(photo = it)
                    // The avatar is bound with the typed name because `character.name` only
                    // catches up with nameInput in capture.
                    avatar.bind(character.copy(name = nameInput.text.toString()))
                }.onFailure { Toast.makeText(this, it.message ?: "Не удалось загрузить фото", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra("character_id")
        // Resolution order: the stored character with this id, then the catalog template, then a
        // blank profile. A blank id makes render treat it as new, with a "new" title and no delete
        // button.
        val named = characters.all().firstOrNull { it.id == id }
        val templateId = intent.getStringExtra("catalog_id")
        character = named
            ?: CharacterCatalog(this).find(templateId)?.profile()
            ?: CharacterProfile("", "")
        // On recreation, saved values override the resolved profile. Any role other than "MALE"
        // becomes FEMALE. The stored sid -1, or an id missing from NeuralVoices.ids, becomes null.
        if (savedInstanceState != null) {
            val voices = JSONObject(savedInstanceState.getString("voices", "{}"))
            character = character.copy(
                name = savedInstanceState.getString("name", character.name),
                aliases = savedInstanceState.getString("aliases", character.aliases),
                role = if (savedInstanceState.getString("role") == "MALE") VoiceRole.MALE else VoiceRole.FEMALE,
                neuralVoice = savedInstanceState.getInt("sid", -1).takeIf { it in NeuralVoices.ids },
                androidVoices = buildMap { voices.keys().forEach { put(it, voices.getString(it)) } },
                photo = if (savedInstanceState.containsKey("photo")) savedInstanceState.getString("photo") else character.photo,
                portrait = savedInstanceState.getString("portrait", character.portrait),
                catalogId = savedInstanceState.getString("catalog_id", character.catalogId),
            )
        }
        // render runs before speech exists, so refreshVoice returns early and the voice button
        // keeps its placeholder until the first status callback.
        render(savedInstanceState?.getString("sample") ?: preferences.testText)
        // speech is created after render because its status callback writes to `status` and
        // `voiceButton`, which render initialises. The rate defaults to 1 when none is stored.
        speech = AndroidSpeechOutput(this, useOnline = false, onState = { _, message ->
            if (!closed) { status.text = message; refreshVoice() }
        }).also { it.rate = (getSharedPreferences("synelia", MODE_PRIVATE).getFloat("rate", 1f)) }
    }

    /**
     * Builds the whole view tree and assigns every lateinit view. onCreate calls it once.
     */
    private fun render(sample: String) {
        val root = Ui.column(this).apply { setBackgroundColor(Ui.background); Ui.insets(this@CharacterEditActivity, this) }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(Ui.dp(this@CharacterEditActivity, 16), Ui.dp(this@CharacterEditActivity, 10), Ui.dp(this@CharacterEditActivity, 16), Ui.dp(this@CharacterEditActivity, 10))
            addView(Ui.button(this@CharacterEditActivity, "‹").apply { contentDescription = "Вернуться к персонажам"; setOnClickListener { finish() } }, LinearLayout.LayoutParams(Ui.dp(this@CharacterEditActivity, 48), Ui.dp(this@CharacterEditActivity, 48)))
            addView(Ui.column(this@CharacterEditActivity).apply {
                addView(Ui.text(this@CharacterEditActivity, if (character.id.isBlank()) "Новый персонаж" else character.name, 24f, bold = true).apply { maxLines = 2 })
                addView(Ui.text(this@CharacterEditActivity, preferences.gameName, 12f, Ui.muted))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(this@CharacterEditActivity, 14) })
        })
        val page = Ui.column(this@CharacterEditActivity, 16)
        // The zero height with weight 1 lets the scroll area take the space left between the
        // header and the save button pinned below it.
        root.addView(ScrollView(this).apply { addView(page) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        page.addView(FrameLayout(this).apply {
            background = Ui.background(this@CharacterEditActivity, Ui.elevated, 22, true); clipToOutline = true
            addView(View(this@CharacterEditActivity).apply { background = android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF66577D.toInt(), Ui.surface, Ui.background)) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The avatar is first bound to the resolved profile. From then on, name edits and
            // portrait choices rebind it.
            avatar = CharacterAvatar(this@CharacterEditActivity).apply { bind(character) }
            addView(avatar, FrameLayout.LayoutParams(Ui.dp(this@CharacterEditActivity, 102), Ui.dp(this@CharacterEditActivity, 102), Gravity.START or Gravity.CENTER_VERTICAL).apply { marginStart = Ui.dp(this@CharacterEditActivity, 16) })
            addView(Ui.button(this@CharacterEditActivity, "Выбрать фото").apply { id = R.id.character_photo; textSize = 13f; setOnClickListener { choosePortrait() } }, FrameLayout.LayoutParams(Ui.dp(this@CharacterEditActivity, 154), Ui.dp(this@CharacterEditActivity, 48), Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = Ui.dp(this@CharacterEditActivity, 16) })
        }, margin(0, 140))
        page.addView(Ui.card(this).apply {
            addView(Ui.text(this@CharacterEditActivity, "Имя в субтитрах", 13f, Ui.muted))
            nameInput = Ui.edit(this@CharacterEditActivity, character.name, "Имя персонажа").apply {
                id = R.id.character_name
                // Each keystroke rebinds the avatar with the typed name while `character` itself
                // stays unchanged.
                addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { avatar.bind(character.copy(name = s.toString())) }; override fun afterTextChanged(s: Editable?) = Unit })
            }
            addView(nameInput, margin(7))
            addView(Ui.text(this@CharacterEditActivity, "Другие варианты имени", 13f, Ui.muted), margin(12))
            aliasesInput = Ui.edit(this@CharacterEditActivity, character.aliases, "Имена через запятую", 2).apply { id = R.id.character_aliases }
            addView(aliasesInput, margin(7))
        }, margin(12))
        page.addView(Ui.card(this).apply {
            addView(Ui.text(this@CharacterEditActivity, if (professional) "Запасной голос" else "Голос персонажа", 17f, bold = true))
            if (professional) {
                // Counts ready lines for all of the character's names in this game's archive, or
                // gives 0 when nothing is read.
                val matched = archive.read(game.id)?.countFor(character.names) ?: 0
                addView(Ui.text(this@CharacterEditActivity, if (matched > 0) "Готовые реплики OGG · $matched. Этот голос озвучит остальное." else "Этот голос озвучит реплики, которых нет в пакете.", 13f, Ui.muted), margin(6))
            }
            voiceButton = Ui.button(this@CharacterEditActivity, "Подключаю голоса…").apply { id = R.id.character_voice; textSize = 14f; setOnClickListener { chooseVoice() } }
            addView(voiceButton, margin(10, 52))
            addView(RadioGroup(this@CharacterEditActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // One radio button is built per VoiceRole. Generated ids let the RadioGroup keep a
                // single button checked. A click switches the shared role and relabels the voice
                // button, since the fallback voice depends on the role.
                VoiceRole.entries.forEach { role -> addView(RadioButton(this@CharacterEditActivity).apply { id = View.generateViewId(); text = "${role.title} общий"; textSize = 12f; setTextColor(Ui.ink); minHeight = Ui.dp(context, 48); buttonTintList = android.content.res.ColorStateList.valueOf(Ui.mint); isChecked = role == character.role; setOnClickListener { character = character.copy(role = role); refreshVoice() } }, RadioGroup.LayoutParams(0, Ui.dp(context, 48), 1f)) }
            }, margin(4))
        }, margin(12))
        page.addView(Ui.card(this).apply {
            addView(Ui.text(this@CharacterEditActivity, "Проверка голоса", 17f, bold = true))
            sampleInput = Ui.edit(this@CharacterEditActivity, sample, "Пробная реплика", 3).apply { id = R.id.character_sample }
            addView(sampleInput, margin(10))
            addView(LinearLayout(this@CharacterEditActivity).apply {
                // Plays the sample with the same voice that refreshVoice shows, or reports that no
                // voice is ready yet.
                addView(Ui.button(this@CharacterEditActivity, "▶  Послушать", Ui.mint).apply { id = R.id.character_play; setOnClickListener { val selected = effectiveVoice(); if (selected == null) status.text = "Голос ещё не готов" else speech!!.previewVoice(selected, sampleInput.text.toString()) } }, LinearLayout.LayoutParams(0, Ui.dp(this@CharacterEditActivity, 50), 1f))
                addView(Ui.button(this@CharacterEditActivity, "■").apply { contentDescription = "Остановить пробу"; setOnClickListener { speech!!.stop() } }, LinearLayout.LayoutParams(Ui.dp(this@CharacterEditActivity, 50), Ui.dp(this@CharacterEditActivity, 50)).apply { marginStart = Ui.dp(this@CharacterEditActivity, 8) })
            }, margin(8))
        }, margin(12))
        status = Ui.text(this@CharacterEditActivity, "Подключаю озвучку…", 12f, Ui.muted).also { page.addView(it, margin(10)) }
        // Deletion is offered only for a stored character. The dialog is kept in `picker` so
        // onDestroy can dismiss it.
        if (character.id.isNotBlank()) page.addView(Ui.button(this@CharacterEditActivity, "Удалить персонажа").apply { textSize = 13f; setOnClickListener {
            picker = AlertDialog.Builder(this@CharacterEditActivity).setTitle("Удалить ${character.name}?").setNegativeButton("Отмена", null).setPositiveButton("Удалить") { _, _ -> characters.remove(character.id); finish() }.show()
        } }, margin(12, 48))
        page.addView(Ui.gap(this@CharacterEditActivity, 12))
        // The save button is added to root, not to the scrolling page, so it stays visible.
        root.addView(Ui.button(this@CharacterEditActivity, "Сохранить персонажа", Ui.mint).apply { id = R.id.save_character; setOnClickListener { save() } }, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this@CharacterEditActivity, 56)).apply { setMargins(Ui.dp(this@CharacterEditActivity, 16), Ui.dp(this@CharacterEditActivity, 6), Ui.dp(this@CharacterEditActivity, 16), Ui.dp(this@CharacterEditActivity, 14)) })
        setContentView(root)
    }

    /**
     * Option 0 opens the document picker. Options 1–3 map through the list to "female", "male" and
     * "neutral" and clear any photo, so the built-in portrait shows.
     */
    private fun choosePortrait() {
        picker = AlertDialog.Builder(this)
            .setTitle("Портрет персонажа")
            .setItems(arrayOf("Выбрать своё фото", "Женский портрет", "Мужской портрет", "Инициалы")) { _, index ->
                if (index == 0) photoPicker.launch(arrayOf("image/*"))
                else {
                    character = character.copy(portrait = listOf("neutral", "female", "male", "neutral")[index], photo = null)
                    avatar.bind(character.copy(name = nameInput.text.toString()))
                }
            }
            .show()
    }
    /**
     * Gives the key under which androidVoices stores this character's voice. Example: with
     * professional off and a blank engine package, the key is "system".
     */
    private fun engineKey(): String = if (professional) "synelia.tiny.voca" else preferences.enginePackage.ifBlank { "system" }
    /**
     * In neural mode, sid 3 gives "supertonic-3". Otherwise the id is looked up per engine. null
     * means the character has no personal voice.
     */
    private fun assignedVoiceId(): String? = if (preferences.neural) character.neuralVoice?.let { "supertonic-$it" } else character.androidVoices[engineKey()]
    /**
     * Falls back from the assigned voice to the shared voice for the character's role, then to the
     * first available voice. It gives null when speech is absent or has no voices.
     */
    private fun effectiveVoice(): Voice? {
        val tts = speech ?: return null
        return tts.availableVoices.firstOrNull { it.name == assignedVoiceId() } ?: tts.selectedVoice(character.role) ?: tts.availableVoices.firstOrNull()
    }
    private fun refreshVoice() {
        val tts = speech ?: return
        val assigned = assignedVoiceId()
        val selected = effectiveVoice()
        // The missing-voice case is checked first, so an unavailable personal voice asks to be
        // replaced even though effectiveVoice still finds a fallback.
        voiceButton.text = when {
            assigned != null && tts.availableVoices.none { it.name == assigned } -> "Выбранный голос недоступен · заменить  ▾"
            selected == null -> "Нет офлайн-голосов"
            assigned == null -> "Как общий · ${tts.label(selected)}  ▾"
            else -> "${tts.label(selected)}  ▾"
        }
    }
    private fun chooseVoice() {
        val tts = speech!!
        if (tts.availableVoices.isEmpty()) {
            status.text = "Загрузите русский офлайн-голос в настройках речи."
            return
        }
        // null снимает личный голос, и персонаж звучит общим голосом своей роли.
        fun assign(voice: Voice?) {
            if (preferences.neural) {
                // Neural voice names carry the "supertonic-" prefix that assignedVoiceId adds.
                // Stripping it gives back the numeric sid.
                character = character.copy(neuralVoice = voice?.name?.removePrefix("supertonic-")?.toInt())
            } else {
                val voices = character.androidVoices.toMutableMap()
                // The map is keyed by engine, so voices chosen under other engines stay untouched.
                if (voice == null) voices.remove(engineKey()) else voices[engineKey()] = voice.name
                character = character.copy(androidVoices = voices)
            }
            refreshVoice()
            // Each choice is previewed at once with the voice that now applies.
            effectiveVoice()?.let { tts.previewVoice(it, sampleInput.text.toString()) }
        }
        // The sample is passed as a lambda, so the dialog reads the current text each time it
        // plays. The name falls back to a generic label when the field is blank.
        picker = VoicePickerDialog(this, tts, assignedVoiceId(), { sampleInput.text.toString() }, nameInput.text.toString().ifBlank { "Этот персонаж" }, character, onPick = { assign(it) }, onReset = { assign(null) }).also { it.show() }
    }
    /**
     * Must run before save or state saving, because the text fields never write into `character`
     * on their own.
     */
    private fun capture() { character = character.copy(name = nameInput.text.toString(), aliases = aliasesInput.text.toString()) }
    /**
     * An IllegalArgumentException from characters.save is shown on the name field, and the screen
     * stays open. The test text is stored only after a successful save.
     */
    private fun save() { capture(); try { characters.save(character); preferences.testText = sampleInput.text.toString(); finish() } catch (e: IllegalArgumentException) { nameInput.error = e.message; nameInput.requestFocus() } }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null neural voice is written as -1, which onCreate filters back out.
        capture(); outState.putString("name", character.name); outState.putString("aliases", character.aliases); outState.putString("role", character.role.name); outState.putInt("sid", character.neuralVoice ?: -1)
        outState.putString("voices", org.json.JSONObject(character.androidVoices).toString()); outState.putString("sample", sampleInput.text.toString())
        outState.putString("portrait", character.portrait); outState.putString("photo", character.photo); outState.putString("catalog_id", character.catalogId)
        super.onSaveInstanceState(outState)
    }
    /**
     * Asks speech to refresh its voice each time the screen comes back to the foreground.
     */
    override fun onResume() { super.onResume(); speech?.refreshVoice() }
    /**
     * Any playing sample is stopped when the screen leaves the foreground.
     */
    override fun onPause() { speech?.stop(); super.onPause() }
    /**
     * `closed` is set first so that callbacks arriving during teardown skip their view updates.
     */
    override fun onDestroy() { closed = true; picker?.dismiss(); speech?.close(); super.onDestroy() }
    /**
     * A negative height such as the default WRAP_CONTENT passes through raw, and any other height is
     * converted from dp.
     */
    private fun margin(top: Int, height: Int = WRAP_CONTENT) = LinearLayout.LayoutParams(MATCH_PARENT, if (height < 0) height else Ui.dp(this, height)).apply { topMargin = Ui.dp(this@CharacterEditActivity, top) }
}
