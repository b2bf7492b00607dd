/*
 * Splits text into speech parts through a profanity filter built once from a bundled word list.
 * When censoring is off, the text is returned as a single part.
 */
package ru.synelia.speech

import android.content.Context
import ru.synelia.core.CensorMode
import ru.synelia.core.CensoredSpeech
import ru.synelia.core.ProfanityFilter
import ru.synelia.core.SpeechPart

object Censorship {
    @Volatile private var filter: ProfanityFilter? = null

    fun plan(
        context: Context,
        text: String,
        mode: CensorMode = VoicePreferences(context).censorMode,
    ): CensoredSpeech {
        if (mode == CensorMode.OFF) return CensoredSpeech(listOf(SpeechPart.Text(text)))
        // Double-checked locking with the volatile field reads the asset at most once, even when
        // called from several threads.
        val loaded = filter ?: synchronized(this) {
            filter ?: ProfanityFilter(
                context.assets.open("censorship/ru.txt").bufferedReader().use { it.readLines() }
            ).also { filter = it }
        }
        return loaded.plan(text, mode)
    }
}
