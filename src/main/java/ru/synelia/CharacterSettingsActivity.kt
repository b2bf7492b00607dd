/*
 * Builds a screen listing the active game's characters, each with a portrait, alias text, a label
 * naming the voice it will speak with, and a preview button; tapping a row opens the character
 * editor. `render` rebuilds the whole view tree on create, on resume and after a bulk add or
 * removal. On each pass it collects voice labels, which `refreshLabels` fills once the speech
 * output exists and reports ready. Voice choice goes through `effectiveVoice`, which falls back
 * from the stored name to the voice `selectedVoice` gives for the role, then to the first
 * available voice. When professional voicing is enabled for the game, pack status text is added
 * and voices are keyed under a fixed engine key. `addAutomatic` adds catalog characters in bulk,
 * assigning voices through an `AutomaticVoices` rotation.
 */
package ru.synelia

import android.content.Intent
import android.os.Bundle
import android.speech.tts.Voice
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import ru.synelia.core.AutomaticVoices
import ru.synelia.core.CharacterProfile
import ru.synelia.data.CharacterCatalog
import ru.synelia.data.CharacterProfiles
import ru.synelia.data.GameProfiles
import ru.synelia.data.VoiceCollection
import ru.synelia.data.VoiceVariants
import ru.synelia.speech.AndroidSpeechOutput
import ru.synelia.speech.ProfessionalVoiceCatalog
import ru.synelia.speech.VoicePreferences
import ru.synelia.ui.CharacterAvatar
import ru.synelia.ui.Ui

class CharacterSettingsActivity : ComponentActivity() {
    private val characters by lazy { CharacterProfiles(this) }
    private lateinit var speech: AndroidSpeechOutput
    private val preferences by lazy { VoicePreferences(this) }
    private val archive by lazy { ProfessionalVoiceCatalog(this) }
    private var professional = false
    private var autoButton: Button? = null
    /**
     * Set in `onDestroy` so an `onReady` callback arriving afterwards does not touch labels of a
     * destroyed activity.
     */
    private var closed = false
    /**
     * Pairs each listed character with its voice `TextView`; it is rebuilt on every render so
     * `refreshLabels` only updates views in the current layout.
     */
    private val voiceLabels = mutableListOf<Pair<CharacterProfile, TextView>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `render` runs before speech is created, so its `isInitialized` checks leave the auto
        // button disabled and the labels at their placeholder text on this first pass.
        render()
        // The ready callback fills the voice labels and re-evaluates the auto button, unless the
        // activity has already been destroyed.
        speech = AndroidSpeechOutput(this, useOnline = false, onState = { _, _ ->
            if (!closed) refreshLabels()
        })
        // Speech rate comes from the shared "synelia" preferences and defaults to 1 when never
        // saved.
        speech.rate = getSharedPreferences("synelia", MODE_PRIVATE)
            .getFloat("rate", 1f)
    }

    override fun onResume() {
        super.onResume()
        // `onResume` also follows `onCreate`, so the first start renders twice. Re-rendering here
        // picks up changes made in the editor or catalog screens.
        render()
        if (::speech.isInitialized) speech.refreshVoice()
    }

    private fun render() {
        // Cleared first so labels belonging to the discarded layout are no longer updated.
        voiceLabels.clear()
        val page = Ui.column(this)
        page.setBackgroundColor(Ui.background)
        Ui.insets(this, page)

        // Assigned inside the header's `apply` block, which runs once in place, so the roster
        // count can be shown in the header and the same list reused below.
        val known: List<CharacterProfile>
        page.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(this@CharacterSettingsActivity, 16), Ui.dp(this@CharacterSettingsActivity, 10),
                Ui.dp(this@CharacterSettingsActivity, 16), Ui.dp(this@CharacterSettingsActivity, 10))
            addView(Ui.button(this@CharacterSettingsActivity, "‹").apply {
                contentDescription = "Назад"
                setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(Ui.dp(this@CharacterSettingsActivity, 48),
                Ui.dp(this@CharacterSettingsActivity, 48)))
            addView(Ui.column(this@CharacterSettingsActivity).apply {
                addView(Ui.text(this@CharacterSettingsActivity, "Персонажи", 25f, bold = true))
                addView(Ui.text(this@CharacterSettingsActivity, preferences.gameName, 13f, Ui.muted))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                marginStart = Ui.dp(this@CharacterSettingsActivity, 14)
            })
            known = characters.roster()
            addView(Ui.text(this@CharacterSettingsActivity, known.size.toString(), 22f,
                Ui.purple, bold = true))
        })

        val body = Ui.column(this, 16)
        // Height 0 with weight 1 makes the scrolling body take the space between the header and
        // the add button, keeping that button pinned at the bottom.
        page.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val activeGame = GameProfiles(this).current()
        professional = archive.enabled(activeGame)
        // `pack` stays null when professional voicing is off or the pack has not been read, and
        // each status text below branches on that.
        val pack = if (professional) archive.read(activeGame.id) else null
        // Fallback is only consulted when professional voicing is on.
        val fallbackAllowed = professional && archive.fallback(activeGame.id)
        if (professional) {
            body.addView(Ui.card(this, 14).apply {
                addView(Ui.text(this@CharacterSettingsActivity,
                    "Профессиональная озвучка", 18f, Ui.mint, bold = true))
                addView(Ui.text(this@CharacterSettingsActivity,
                    when {
                        pack == null -> "Пакет ещё не скачан. Откройте профессиональную озвучку, чтобы загрузить готовые голоса."
                        fallbackAllowed -> "Готовые реплики звучат из OGG. Для остальных используется назначенный запасной голос."
                        else -> "Воспроизводятся готовые реплики. Запасной голос выключен."
                    }, 13f, Ui.muted), margin(6))
            }, margin(0))
        }

        val curatedRoster = CharacterCatalog(this).all()
        // Reset so that with an empty catalog `refreshLabels` does not enable a button left over
        // from an earlier layout.
        autoButton = null
        if (curatedRoster.isNotEmpty()) {
            body.addView(Ui.card(this, 12).apply {
                addView(Ui.text(this@CharacterSettingsActivity,
                    "Готовый состав", 18f, bold = true))
                addView(Ui.text(this@CharacterSettingsActivity,
                    "Все персонажи каталога и разные установленные голоса. Ручные настройки сохраняются; если голосов меньше, они повторяются.",
                    12f, Ui.muted), margin(6))
                autoButton = Ui.button(this@CharacterSettingsActivity,
                    "Добавить всех и подобрать голоса", Ui.mint).apply {
                    id = R.id.auto_add_characters
                    textSize = 13f
                    // Disabled until speech is ready, because `addAutomatic` reads
                    // `speech.availableVoices`.
                    isEnabled = ::speech.isInitialized && speech.ready
                    setOnClickListener { addAutomatic(curatedRoster) }
                }
                addView(autoButton, margin(10))
                // Counts characters flagged automatic; with zero, the removal button below is
                // disabled.
                val automaticCount = characters.all().count { it.automatic }
                addView(Ui.button(this@CharacterSettingsActivity,
                    "Убрать автоматически добавленных · $automaticCount").apply {
                    id = R.id.remove_auto_characters
                    textSize = 12f
                    setTextColor(0xFFFFA99D.toInt())
                    isEnabled = automaticCount > 0
                    setOnClickListener {
                        // Playback is stopped before removal, then the screen is re-rendered so
                        // the rows and this counter reflect the smaller roster.
                        speech.stop()
                        val removed = characters.removeAutomatic()
                        render()
                        Toast.makeText(this@CharacterSettingsActivity,
                            "Убрано: $removed. Ручные персонажи сохранены.",
                            Toast.LENGTH_LONG).show()
                    }
                }, margin(8))
            }, margin(if (professional) 12 else 0))
        }

        // Explanatory card shown only when the roster is empty.
        if (known.isEmpty()) {
            body.addView(Ui.card(this, 24).apply {
                addView(Ui.text(this@CharacterSettingsActivity,
                    "Свой состав персонажей", 23f, bold = true))
                addView(Ui.text(this@CharacterSettingsActivity,
                    "Добавьте портрет, имя из субтитров и подходящий голос. Назначения сохраняются отдельно для каждой игры.",
                    15f, Ui.muted), margin(12))
            }, margin(12))
        }

        known.forEach { character ->
            val row = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = Ui.background(this@CharacterSettingsActivity, Ui.surface, 22, stroke = true)
                clipToOutline = true
                minimumHeight = Ui.dp(this@CharacterSettingsActivity, 150)
                setPadding(0, 0, Ui.dp(this@CharacterSettingsActivity, 12), 0)
                addView(CharacterAvatar(this@CharacterSettingsActivity).apply {
                    bind(character)
                }, LinearLayout.LayoutParams(Ui.dp(this@CharacterSettingsActivity, 116),
                    Ui.dp(this@CharacterSettingsActivity, 150)))
                addView(Ui.column(this@CharacterSettingsActivity).apply {
                    addView(Ui.text(this@CharacterSettingsActivity, character.name, 21f, bold = true).apply {
                        maxLines = 2
                    })
                    if (professional) {
                        // With no pack the count is 0, so the "not downloaded" text is chosen;
                        // with a pack but no clips, "no clips" is chosen.
                        val clipCount = pack?.countFor(character.names) ?: 0
                        val pro = when {
                            clipCount > 0 -> "Готовые реплики OGG · $clipCount"
                            pack == null -> "Пакет ещё не скачан"
                            else -> "Готовых реплик нет"
                        }
                        addView(Ui.text(this@CharacterSettingsActivity, pro, 12f,
                            if (clipCount > 0) Ui.mint else Ui.muted, bold = true), margin(5))
                    }
                    val autoLabel = if (character.automatic) "Авто · " else ""
                    // Blank aliases show a placeholder, so an automatic character with no aliases
                    // reads "Авто · Имена и голос".
                    val details = autoLabel + character.aliases.ifBlank { "Имена и голос" }
                    addView(Ui.text(this@CharacterSettingsActivity, details, 12f, Ui.muted).apply {
                        maxLines = 2
                    }, margin(6))
                    addView(LinearLayout(this@CharacterSettingsActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        val voice = Ui.text(this@CharacterSettingsActivity, "Подключаю голос…",
                            12f, Ui.purple, bold = true).apply { maxLines = 2 }
                        // Registers this label so `refreshLabels` can write the resolved voice
                        // into it.
                        voiceLabels.add(character to voice)
                        addView(voice, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                        addView(Ui.button(this@CharacterSettingsActivity, "▶", Ui.mint).apply {
                            contentDescription = (if (professional) "Прослушать запасной голос "
                                else "Прослушать голос ") + character.name
                            setOnClickListener {
                                // `effectiveVoice` returns null before speech is created, so a tap
                                // then plays nothing.
                                effectiveVoice(character)?.let {
                                    speech.previewVoice(it, preferences.testText)
                                }
                            }
                        }, LinearLayout.LayoutParams(Ui.dp(this@CharacterSettingsActivity, 48),
                            Ui.dp(this@CharacterSettingsActivity, 48)).apply {
                            marginStart = Ui.dp(this@CharacterSettingsActivity, 6)
                        })
                    }, margin(8))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    marginStart = Ui.dp(this@CharacterSettingsActivity, 14)
                })
                contentDescription = "Настроить персонажа ${character.name}"
                setOnClickListener {
                    // Built-in characters are opened in the editor by their catalog id rather than
                    // by character id.
                    if (character.id.startsWith("builtin:")) {
                        startActivity(Intent(this@CharacterSettingsActivity,
                            CharacterEditActivity::class.java).putExtra(
                            "catalog_id", character.catalogId))
                    } else open(character.id)
                }
            }
            body.addView(row, margin(12))
        }
        // Hint shown when at least one built-in character is listed.
        if (known.any { it.id.startsWith("builtin:") }) {
            body.addView(Ui.text(this, "Главным героям тоже можно назначить отдельный голос. Настройки сохраняются для этой игры.", 12f, Ui.muted), margin(12))
        }

        page.addView(Ui.button(this, "+  Добавить персонажа", Ui.mint).apply {
            id = R.id.add_character
            setOnClickListener {
                val game = GameProfiles(this@CharacterSettingsActivity).current()
                // Games linked to a catalog open the catalog picker; others open the editor with a
                // null id to create a character.
                if (game.catalogId != null) {
                    startActivity(Intent(this@CharacterSettingsActivity,
                        CharacterCatalogActivity::class.java))
                } else open(null)
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 56)).apply {
            setMargins(Ui.dp(this@CharacterSettingsActivity, 16), Ui.dp(this@CharacterSettingsActivity, 8),
                Ui.dp(this@CharacterSettingsActivity, 16), Ui.dp(this@CharacterSettingsActivity, 16))
        })
        setContentView(page)
        // Labels are filled right away when speech already exists (as on resume); otherwise they
        // keep their placeholder until `onReady` fires.
        refreshLabels()
    }

    // Key under which a character's Android voice is stored for the active engine.
    private val engineKey: String
        get() = if (professional) "synelia.tiny.voca"
        else preferences.enginePackage.ifBlank { "system" }

    /**
     * Neural mode stores a voice index, which is turned into a name, so index 3 becomes
     * "supertonic-3". Other modes store a name per engine key. A null or unmatched stored name
     * falls through to the role voice, then to the first available voice, and yields null only
     * when both fail.
     */
    private fun effectiveVoice(character: CharacterProfile): Voice? {
        if (!::speech.isInitialized) return null
        val storedName = if (preferences.neural) {
            character.neuralVoice?.let { "supertonic-$it" }
        } else {
            character.androidVoices[engineKey]
        }
        return speech.availableVoices.firstOrNull { it.name == storedName }
            ?: speech.selectedVoice(character.role)
            ?: speech.availableVoices.firstOrNull()
    }

    /**
     * Every label gets either the resolved voice's description or "Голос пока недоступен"; in
     * professional mode, "Запасной · " is prefixed because these voices only cover lines without
     * clips.
     */
    private fun refreshLabels() {
        if (::speech.isInitialized) {
            voiceLabels.forEach { (character, label) ->
                val voice = effectiveVoice(character)
                val description = voice?.let {
                    // The " · Supertonic" suffix is removed from the speech label before it is
                    // shown.
                    speech.label(it).removeSuffix(" · Supertonic")
                } ?: "Голос пока недоступен"
                label.text = if (professional) "Запасной · $description" else description
            }
        }
        // Runs on every call, including from `onReady`, so the auto button turns on as soon as
        // speech reports ready.
        autoButton?.isEnabled = ::speech.isInitialized && speech.ready
    }

    private fun addAutomatic(curated: List<CharacterCatalog.Entry>) {
        // Neural mode uses "supertonic" as the key for hidden, liked and variant lookups;
        // otherwise the same key as stored character voices.
        val engine = if (preferences.neural) "supertonic" else engineKey
        val collection = VoiceCollection(this, engine)
        // Voices hidden in this engine's collection are excluded; if none remain, the toast is
        // shown and nothing is added.
        val installed = speech.availableVoices.filterNot { it.name in collection.hidden }
        if (installed.isEmpty()) {
            Toast.makeText(this, "Нет доступных голосов. Проверьте движок и фильтр скрытых.",
                Toast.LENGTH_LONG).show()
            return
        }
        val variants = VoiceVariants(this, engine)
        val candidates = installed.map { voice ->
            AutomaticVoices.Candidate(
                id = voice.name,
                role = AutomaticVoices.knownRole(variants.find(voice.name)?.base ?: voice.name),
                liked = voice.name in collection.liked)
        }
        // Voices already assigned to any character are gathered in the same name form as the
        // candidates, with neural ones prefixed, and handed to the rotation with them.
        val existingVoices = characters.all().mapNotNull { character ->
            if (preferences.neural) character.neuralVoice?.let { "supertonic-$it" }
            else character.androidVoices[engine]
        }
        val rotation = AutomaticVoices(candidates, existingVoices)
        // Playback stops before the roster is changed.
        speech.stop()
        val added = characters.addAutomatic(curated.map { it.profile() }) { character ->
            val selected = rotation.choose(character.role)
            if (preferences.neural) {
                // The chosen name is turned back into an index, so "supertonic-7" is stored as 7.
                character.copy(neuralVoice = selected.removePrefix("supertonic-").toInt())
            } else {
                // The character's `androidVoices` becomes a map holding only this engine's entry.
                character.copy(androidVoices = mapOf(engine to selected))
            }
        }
        // The screen is re-rendered so the new rows and the automatic counter appear before the
        // count is reported.
        render()
        Toast.makeText(this, "Добавлено: $added", Toast.LENGTH_LONG).show()
    }

    /**
     * A null id opens the editor for a new character.
     */
    private fun open(id: String?) =
        startActivity(Intent(this, CharacterEditActivity::class.java).putExtra("character_id", id))
    override fun onPause() {
        // Speech is stopped when the screen is left so a preview does not keep playing.
        if (::speech.isInitialized) speech.stop()
        super.onPause()
    }

    override fun onDestroy() {
        closed = true
        // `closed` is set before `close`, so a ready callback still pending is ignored.
        if (::speech.isInitialized) speech.close()
        super.onDestroy()
    }
    /**
     * Full-width, wrap-height layout params with the given top margin in dp, shared by most cards
     * and rows.
     */
    private fun margin(top: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        topMargin = Ui.dp(this@CharacterSettingsActivity, top)
    }
}
