/*
 * Describes a built-in engine with one Russian voice per role and exposes it three ways: as
 * Android Voice objects built on each access, as a per-role default id, and as a title lookup by
 * id.
 */
package ru.synelia.speech

import android.speech.tts.Voice
import java.util.Locale
import ru.synelia.core.VoiceRole

object TinyEngine {
    const val ID = "synelia.tiny.voca"
    const val TITLE = "Tiny · встроенные голоса"

    data class Speaker(val id: String, val title: String, val role: VoiceRole)

    /** Компактный список: по одному голосу на роль. */
    val speakers = listOf(
        Speaker("F", "Tiny · Женский", VoiceRole.FEMALE),
        Speaker("M", "Tiny · Мужской", VoiceRole.MALE)
    )

    val voices: List<Voice>
        get() = speakers.map { speaker ->
            Voice(
                /* name     = */ speaker.id,
                /* locale   = */ Locale("ru", "RU"),
                /* quality  = */ Voice.QUALITY_HIGH,
                /* latency  = */ Voice.LATENCY_NORMAL,
                /* isNetwork= */ false,
                /* features = */ emptySet()
            )
        }

    fun default(role: VoiceRole): String = if (role == VoiceRole.MALE) "M" else "F"

    /**
     * When no speaker matches, the raw id is returned, so an unknown id such as "X" is shown as
     * "X".
     */
    fun label(id: String): String = speakers.firstOrNull { it.id == id }?.title ?: id
}
