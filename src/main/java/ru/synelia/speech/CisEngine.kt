/*
 * Lists the Silero CIS model's voices and presents each one to Android text-to-speech as a Russian
 * voice. The speakers list is the single source: voices maps it to platform Voice objects, label
 * looks titles up in it, and default returns ids taken from it. The engine title states a count of
 * 29, which matches the number of entries in speakers.
 */
package ru.synelia.speech

import android.speech.tts.Voice
import java.util.Locale
import ru.synelia.core.VoiceRole

/**
 * Voice catalogue of the Silero CIS model: every voice is exposed as a Russian Android voice.
 */
object CisEngine {
    const val ID = "synelia.silero.cis"
    const val TITLE = "Silero CIS · 29 голосов"

    data class Speaker(val id: String, val title: String, val role: VoiceRole)

    /**
     * Speaker ids double as Voice names, so they must stay unique for label lookups.
     */
    val speakers = listOf(
        Speaker("ru_aigul", "Айгуль", VoiceRole.FEMALE),
        Speaker("ru_albina", "Альбина", VoiceRole.FEMALE),
        Speaker("ru_alexandr", "Александр", VoiceRole.MALE),
        Speaker("ru_alfia", "Альфия", VoiceRole.FEMALE),
        Speaker("ru_alfia2", "Альфия 2", VoiceRole.FEMALE),
        Speaker("ru_bogdan", "Богдан", VoiceRole.MALE),
        Speaker("ru_dmitriy", "Дмитрий", VoiceRole.MALE),
        Speaker("ru_eduard", "Эдуард", VoiceRole.MALE),
        Speaker("ru_ekaterina", "Екатерина", VoiceRole.FEMALE),
        Speaker("ru_gamat", "Гамат", VoiceRole.MALE),
        Speaker("ru_igor", "Игорь", VoiceRole.MALE),
        Speaker("ru_karina", "Карина", VoiceRole.FEMALE),
        Speaker("ru_kejilgan", "Кейилган", VoiceRole.FEMALE),
        Speaker("ru_kermen", "Кермен", VoiceRole.FEMALE),
        Speaker("ru_marat", "Марат", VoiceRole.MALE),
        Speaker("ru_miyau", "Мияу", VoiceRole.FEMALE),
        Speaker("ru_nurgul", "Нургуль", VoiceRole.FEMALE),
        Speaker("ru_oksana", "Оксана", VoiceRole.FEMALE),
        Speaker("ru_onaoy", "Оноой", VoiceRole.FEMALE),
        Speaker("ru_ramilia", "Рамиля", VoiceRole.FEMALE),
        Speaker("ru_roman", "Роман", VoiceRole.MALE),
        Speaker("ru_safarhuja", "Сафархуджа", VoiceRole.MALE),
        Speaker("ru_saida", "Саида", VoiceRole.FEMALE),
        Speaker("ru_sibday", "Сибдай", VoiceRole.MALE),
        Speaker("ru_vika", "Вика", VoiceRole.FEMALE),
        Speaker("ru_zara", "Зара", VoiceRole.FEMALE),
        Speaker("ru_zhadyra", "Жадыра", VoiceRole.FEMALE),
        Speaker("ru_zhazira", "Жазира", VoiceRole.FEMALE),
        Speaker("ru_zinaida", "Зинаида", VoiceRole.FEMALE)
    )

    val voices: List<Voice>
        get() = speakers.map {
            // Builds a new list on each access; 400 and 300 equal Voice.QUALITY_HIGH and
            // Voice.LATENCY_NORMAL, and no network or features are declared.
            Voice(it.id, Locale("ru", "RU"), 400, 300, false, emptySet())
        }

    /**
     * Any role other than MALE, including future roles, falls back to the female default.
     */
    fun default(role: VoiceRole): String =
        if (role == VoiceRole.MALE) "ru_roman" else "ru_ekaterina"

    /**
     * Unknown ids come back unchanged, e.g. label("x") returns "x".
     */
    fun label(id: String): String = speakers.firstOrNull { it.id == id }?.title ?: id
}
