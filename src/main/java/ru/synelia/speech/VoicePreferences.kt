/*
 * Reads and writes speech settings in the "synelia" shared preferences. Most keys are scoped to the
 * current game by prefixing the profile id, and voice bindings are also scoped by engine.
 * Construction runs one-time migrations of the stored engine choice under a lock held on the
 * class. Getters check stored values and fall back to defaults, and setters reject values outside
 * the allowed sets. Voice lookups for a speaker combine the character profile, the name lists and
 * the fallback role.
 */
package ru.synelia.speech

import android.content.Context
import android.content.SharedPreferences
import ru.synelia.core.CensorMode
import ru.synelia.core.CharacterProfile
import ru.synelia.core.NeuralVoices
import ru.synelia.core.SpeakerRouting
import ru.synelia.core.VoiceRole
import ru.synelia.data.CharacterProfiles
import ru.synelia.data.GameProfiles

class VoicePreferences(
    private val context: Context,
    private val gameOverride: String? = null,
    private val voiceEngineOverride: String? = null
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("synelia", Context.MODE_PRIVATE)
    private val games = GameProfiles(context)
    /**
     * This is resolved on every access, so without an override the key prefix follows whichever
     * game is current at that moment.
     */
    private val profileId get() = gameOverride ?: games.current().id
    val gameId: String get() = profileId

    init {
        // Одноразовые миграции сохранённого выбора движка.
        synchronized(VoicePreferences::class.java) {
            // Revision 9 clears the old neural flag and, if it was set and RuVoice is installed,
            // selects RuVoice. The inner apply is Kotlin's scope function on the editor, and the
            // trailing apply() commits both changes as one edit.
            if (prefs.getInt("speech_mode_revision", 0) < 9) {
                val legacy = prefs.getBoolean("neural_speech", false)
                prefs.edit().putBoolean("neural_speech", false).putInt("speech_mode_revision", 9).apply {
                    // Прежний нейросетевой режим переводится на RuVoice, если он установлен.
                    if (legacy && RuVoiceEngine.installed(context)) {
                        putString("voice_engine", "ru.kost.ruvoice")
                    }
                }.apply()
            }
            // This runs once. The previous engine (empty if none) is saved under
            // engine_before_tiny, and Tiny becomes the selected engine whatever was chosen before.
            if (prefs.getInt("tiny_mode_revision", 0) < 1) {
                // Прежний выбор движка запоминается перед переключением на Tiny.
                prefs.edit()
                    .putString("engine_before_tiny", prefs.getString("voice_engine", ""))
                    .putString("voice_engine", TinyEngine.ID)
                    .putInt("tiny_mode_revision", 1)
                    .apply()
            }
            val current = prefs.getString("voice_engine", "")
            // Unlike the revisions above, this check runs on every construction, so a stored
            // Silero selection is always replaced by Tiny.
            if (current == "synelia.silero.cis") prefs.edit().putString("voice_engine", TinyEngine.ID).apply()
        }
    }
    /**
     * For profile "gta6", key("male_names") gives "gta6_male_names". Settings written without this
     * prefix are shared by all games.
     */
    private fun key(name: String) = "${profileId}_$name"

    var onlineSpeech: Boolean
        get() = prefs.getBoolean(key("online_speech"), false)
        set(value) { prefs.edit().putBoolean(key("online_speech"), value).apply() }
    var onlineProvider: OnlineVoiceProvider
        get() = OnlineVoiceProvider.entries.firstOrNull {
            it.id == prefs.getString(key("online_provider"), null)
        } ?: OnlineVoiceProvider.ELEVENLABS
        set(value) { prefs.edit().putString(key("online_provider"), value.id).apply() }
    var preferReadyOgg: Boolean
        get() = prefs.getBoolean(key("prefer_ready_ogg"), false)
        set(value) { prefs.edit().putBoolean(key("prefer_ready_ogg"), value).apply() }
    var censorshipEnabled: Boolean
        get() = prefs.getBoolean("censorship_enabled", false)
        set(value) { prefs.edit().putBoolean("censorship_enabled", value).apply() }
    /**
     * Unknown stored names and a stored OFF both read as BEEP. censorMode therefore returns OFF
     * only when censorshipEnabled is false.
     */
    var censorStyle: CensorMode
        get() = CensorMode.entries.firstOrNull { it.name == prefs.getString("censorship_style", CensorMode.BEEP.name) && it != CensorMode.OFF }
            ?: CensorMode.BEEP
        set(value) {
            require(value != CensorMode.OFF)
            prefs.edit().putString("censorship_style", value.name).apply()
        }
    val censorMode: CensorMode get() = if (censorshipEnabled) censorStyle else CensorMode.OFF

    var gameName: String
        get() = games.all().firstOrNull { it.id == profileId }?.title ?: games.current().title
        set(value) { games.rename(profileId, value) }
    var enginePackage: String
        get() = prefs.getString("voice_engine", "")!!
        set(value) { prefs.edit().putString("voice_engine", value).apply() }

    /** Переключатель всегда выключен; запись только сбрасывает сохранённое значение. */
    var neural: Boolean
        get() = false
        set(_) { prefs.edit().putBoolean("neural_speech", false).apply() }
    /**
     * A stored 4 reads back as 3, and the setter throws IllegalArgumentException for anything
     * other than 3, 5 or 8.
     */
    var neuralSteps: Int
        get() = prefs.getInt("neural_steps", 3).takeIf { it in listOf(3, 5, 8) } ?: 3
        set(value) {
            require(value in listOf(3, 5, 8))
            prefs.edit().putInt("neural_steps", value).apply()
        }
    var autoCatchUp: Boolean
        get() = prefs.getBoolean("speech_auto_catch_up", true)
        set(value) { prefs.edit().putBoolean("speech_auto_catch_up", value).apply() }
    var repeatBlockEnabled: Boolean
        get() = prefs.getBoolean(key("repeat_block_enabled"), true)
        set(value) { prefs.edit().putBoolean(key("repeat_block_enabled"), value).apply() }
    /**
     * A stored 45 reads as 60. With repeat blocking off, repeatCooldownSeconds is 0 regardless of
     * the stored delay.
     */
    var repeatDelaySeconds: Int
        get() = prefs.getInt(key("repeat_delay_seconds"), 60).takeIf { it in listOf(30, 60, 120, 300) } ?: 60
        set(value) {
            require(value in listOf(30, 60, 120, 300))
            prefs.edit().putInt(key("repeat_delay_seconds"), value).apply()
        }
    val repeatCooldownSeconds: Int get() = if (repeatBlockEnabled) repeatDelaySeconds else 0

    /**
     * Stored values are clamped, so 7 reads as 3 and 0 reads as 1.
     */
    var neuralWorkers: Int
        get() = prefs.getInt("neural_workers", 1).coerceIn(1, 3)
        set(value) {
            require(value in 1..3)
            prefs.edit().putInt("neural_workers", value).apply()
        }
    /**
     * Defaults are 0 for FEMALE and 5 for other roles. Reads are clamped to NeuralVoices.ids,
     * which the setter also requires.
     */
    fun neuralVoice(role: VoiceRole): Int =
        prefs.getInt(
            key("supertonic_voice_${role.name}"),
            if (role == VoiceRole.FEMALE) 0 else 5
        ).coerceIn(NeuralVoices.ids)
    fun setNeuralVoice(role: VoiceRole, sid: Int) {
        require(sid in NeuralVoices.ids)
        prefs.edit().putInt(key("supertonic_voice_${role.name}"), sid).apply()
    }

    // Для профиля gta6 списки имён получают начальные значения; их можно редактировать.
    var femaleNames: String
        get() = prefs.getString(key("female_names"), if (profileId == "gta6") "Люсия, Лусия" else "")!!
        set(value) { prefs.edit().putString(key("female_names"), value).apply() }

    var maleNames: String
        get() = prefs.getString(key("male_names"), if (profileId == "gta6") "Джейсон" else "")!!
        set(value) { prefs.edit().putString(key("male_names"), value).apply() }

    /**
     * Any stored value other than MALE, including a missing one, reads as FEMALE.
     */
    var fallback: VoiceRole
        get() = if (prefs.getString(key("fallback_role"), VoiceRole.FEMALE.name) == VoiceRole.MALE.name)
            VoiceRole.MALE else VoiceRole.FEMALE
        set(value) { prefs.edit().putString(key("fallback_role"), value.name).apply() }

    /**
     * The setter keeps only the first 450 characters.
     */
    var testText: String
        get() = prefs.getString(key("voice_test_text"), "Нам пора уходить. Я буду ждать у машины.")!!
        set(value) { prefs.edit().putString(key("voice_test_text"), value.take(450)).apply() }

    /**
     * Without a saved test role, the current fallback role is used.
     */
    var testVoiceRole: VoiceRole
        get() = VoiceRole.entries.firstOrNull { it.name == prefs.getString(key("voice_test_role"), null) }
            ?: fallback
        set(value) { prefs.edit().putString(key("voice_test_role"), value.name).apply() }

    var voxcpmFullBuffer: Boolean
        get() = prefs.getBoolean(key("voxcpm_full_buffer"), false)
        set(value) { prefs.edit().putBoolean(key("voxcpm_full_buffer"), value).apply() }

    /** Привязки голосов хранятся отдельно для каждого движка и игры. */
    private val voiceEngineKey: String
        get() = (voiceEngineOverride ?: enginePackage).ifBlank { "system" }
    /**
     * With no override and an empty engine, the FEMALE binding for profile "gta6" lives under
     * "gta6_system_voice_FEMALE". Changing the engine therefore switches to a different set of
     * bindings.
     */
    private fun voiceKey(role: VoiceRole) = key("${voiceEngineKey}_voice_${role.name}")
    fun voiceId(role: VoiceRole): String? = prefs.getString(voiceKey(role), null)
    fun setVoice(role: VoiceRole, id: String) { prefs.edit().putString(voiceKey(role), id).apply() }

    /**
     * Голос для имён вне списков. Если он ещё не выбран, берётся голос запасной роли
     * и сохраняется как нейтральный.
     */
    fun neutralVoiceId(): String? {
        // Reading has a side effect. The first call with no neutral binding copies the fallback
        // role's voice into it, so later changes to that role's voice no longer affect the neutral
        // one. If the fallback role has no voice either, nothing is stored and null is returned.
        val k = key("${voiceEngineKey}_voice_NEUTRAL")
        return prefs.getString(k, null)
            ?: run { val m = voiceId(fallback); if (m != null) setNeutralVoice(m); m }
    }
    fun setNeutralVoice(id: String) { prefs.edit().putString(key("${voiceEngineKey}_voice_NEUTRAL"), id).apply() }
    fun neutralNeuralVoice(): Int {
        val name = key("supertonic_voice_NEUTRAL")
        // The first read seeds the neutral neural voice from the fallback role. The setter's
        // require throws if that clamped value is not in NeuralVoices.ids.
        if (!prefs.contains(name)) setNeutralNeuralVoice(neuralVoice(fallback))
        return prefs.getInt(name, 0).coerceIn(NeuralVoices.ids)
    }
    fun setNeutralNeuralVoice(id: Int) {
        require(id in NeuralVoices.ids)
        prefs.edit().putInt(key("supertonic_voice_NEUTRAL"), id).apply()
    }

    /**
     * A new routing is built on each call, so it reflects the current name lists and fallback
     * role.
     */
    fun routing() = SpeakerRouting(femaleNames, maleNames, fallback)

    /** Персональный профиль спикера в текущей игре. */
    fun character(speaker: String?): CharacterProfile? = CharacterProfiles(context, profileId).find(speaker)

    /** Профиль персонажа имеет приоритет над списками имён. */
    fun roleFor(speaker: String?): VoiceRole =
        character(speaker)?.role ?: routing().role(speaker)

    /** Нейтральный голос используется, если у спикера нет профиля и его нет в списках имён. */
    fun usesNeutral(speaker: String?): Boolean =
        character(speaker) == null && routing().mappedRole(speaker) == null

    /** Голос из профиля персонажа для текущего движка имеет приоритет. */
    fun voiceIdFor(speaker: String?): String? {
        // A profile without a binding for this engine key falls through to the name lists.
        // usesNeutral and roleFor each call character(speaker) again, so one lookup can create
        // CharacterProfiles several times.
        character(speaker)?.androidVoices?.get(voiceEngineKey)?.let { return it }
        return if (usesNeutral(speaker)) neutralVoiceId() else voiceId(roleFor(speaker))
    }

    /** Нейросетевой голос из профиля персонажа имеет приоритет. */
    fun neuralVoiceFor(speaker: String?): Int {
        // A profile whose neuralVoice is null falls through. A profile value is returned without
        // the 0..10 clamp that role voices get.
        character(speaker)?.neuralVoice?.let { return it }
        return if (usesNeutral(speaker)) neutralNeuralVoice() else neuralVoice(roleFor(speaker))
    }
}
