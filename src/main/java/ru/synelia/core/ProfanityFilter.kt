package ru.synelia.core

import java.text.Normalizer

/**
 * Speech censor: matches words against a dictionary and productive word-form patterns,
 * then either beeps, removes or replaces them.
 */
class ProfanityFilter(words: Collection<String>) {

    private val dictionary = words.asSequence()
        .map(::normalized)
        .filter { it !in protectedWords }
        .toSet()

    fun isProfane(raw: String): Boolean {
        val word = normalized(raw)
        if (word in protectedWords) return false
        if (word in dictionary) return true
        if ('-' !in word && '’' !in word && '\'' !in word) return productive.any { it.matches(word) }
        return word.split(*charArrayOf()).any(::isProfane)
    }

    fun plan(text: String, mode: CensorMode): CensoredSpeech {
        if (mode == CensorMode.OFF) return CensoredSpeech(listOf(SpeechPart.Text(text)))
        val matches = token.findAll(text).filter { isProfane(it.value) }.toList()
        if (matches.isEmpty()) return CensoredSpeech(listOf(SpeechPart.Text(text)), mode = mode)
        if (mode != CensorMode.BEEP) {
            var censored = text
            for (match in matches.asReversed()) {
                val replacement = if (mode == CensorMode.REPLACE) "" else " "
                censored = censored.replaceRange(match.range, replacement)
            }
            val cleaned = clean(censored)
            val parts = if (cleaned.any(Char::isLetterOrDigit)) listOf(SpeechPart.Text(cleaned)) else emptyList()
            return CensoredSpeech(parts, matches.size, mode)
        }

        val parts = mutableListOf<SpeechPart>()
        var cursor = 0
        for (match in matches) {
            val before = text.substring(cursor, match.range.first).trim()
                .takeIf { it.any(Char::isLetterOrDigit) }
            before?.let { parts += SpeechPart.Text(it) }
            parts += SpeechPart.Beep
            cursor = match.range.last + 1
        }
        val tail = text.substring(cursor).trim().takeIf { it.any(Char::isLetterOrDigit) }
        tail?.let { parts += SpeechPart.Text(it) }
        return CensoredSpeech(parts, matches.size, mode)
    }

    private fun clean(text: String): String = text
        .replace(Regex(""), " ")
        .replace(Regex(""), "$1")
        .replace(Regex(""), "$1")
        .trim()
        .trimStart(*charArrayOf())
        .trim()

    companion object {
        // Words that are never treated as profane.
        private val protectedWords = setOf("", "", "", "", "", "", "", "", "", "", "")

        private val token = Regex("")

        private val prefixes = "(?:(?:без|бес|в|вы|до|за|из|ис|на|не|недо|об|от|по|под|при|про|пере|раз|рас|с|у|съ|объ|разъ)){0,3}"
        private val productive = listOf(
            Regex(prefixes + "(?:еб[а-я]*|еп(?:ан|ат|т)[а-я]*)"),
            Regex(prefixes + "пизд[а-я]*"),
            Regex(prefixes + "ху(?:й|е|я|ю|и)[а-я]*"),
            Regex("""(?:(?:бляд|блят|долбоеб|долбаеб|мозгоеб|говн|жоп|дерьм|шлюх|гандон|пидор|пидар|педераст|муд(?:ак|ил|озвон)|ублюд)[а-я]*)"""),
            Regex(prefixes + "(?:сран|срать)[а-я]*"),
            Regex("""(?:сук(?:а|и|у|е|ой|ою|ам|ами|ах|ин[а-я]*)|суч(?:ар|к(?:а|и|у|е|ой|ами|ах))[а-я]*)"""),
            Regex("""(?:на|по|до|за|ни|не)?хер(?:а|у|е|ом|ы|ов|ню|ня|ней|ить|ово)?"""),
        )

        fun normalized(raw: String): String {
            val lower = raw.lowercase().let { Normalizer.normalize(it, Normalizer.Form.NFC) }
                .replace(Regex(""), "")
                .replace('ё', 'е')
            // Look-alike characters are mapped only in words that already contain Cyrillic letters.
            return if (lower.any { it in 'а'..'я' }) {
                val lookalikes = "".lowercase()
                val cyrillic = ""
                lower.map {
                    val index = lookalikes.indexOf(it)
                    if (index >= 0) cyrillic[index] else it
                }.joinToString("")
            } else lower
        }
    }
}
