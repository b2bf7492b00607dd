/*
 * Counts a text's characters, letters and words for the diagnostics lines.
 */
package ru.synelia.core

data class TextMetrics(val characters: Int, val letters: Int, val words: Int) {
    companion object {
        fun of(text: String) = TextMetrics(
            text.length,
            text.count(Char::isLetter),
            text.split(Regex("\\s+")).count { word -> word.any(Char::isLetterOrDigit) }
        )
    }
}
