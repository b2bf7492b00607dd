/*
 * Reads caption text as dialogue. A turn starts with a speaker label such as "Элли:" at the head
 * of a line; stage directions in brackets, parentheses or asterisks are shown but not spoken.
 */
package ru.synelia.core

object DialogueParser {
    private val label = Regex("^\\s*([\\p{Lu}][\\p{L}'’.-]*(?: [\\p{L}'’.-]+){0,2})\\s*:\\s*(.*)$")
    private val directions = Regex("\\([^)]*\\)|\\[[^]]*]|\\*[^*]*\\*")

    /** The speaker label that opens the text, or null when it opens with no label. */
    fun speakerName(text: String): String? =
        label.find(text.lineSequence().firstOrNull().orEmpty())?.groupValues?.get(1)?.trim()

    fun withoutDirections(text: String): String =
        directions.replace(text, " ").replace(Regex("\\s+"), " ").trim()

    /**
     * The whole text as one turn: lines are joined, and the label, when present, becomes the
     * speaker. Text that leaves fewer than two letters to speak is no dialogue.
     */
    fun parse(text: String): Dialogue? {
        val joined = text.lines().map(String::trim).filter(String::isNotEmpty).joinToString(" ")
        val speaker = speakerName(joined)
        val body = if (speaker == null) joined else label.find(joined)!!.groupValues[2]
        val spoken = withoutDirections(body)
        if (spoken.count(Char::isLetter) < 2) return null
        val display = if (speaker == null) withoutDirections(joined).ifEmpty { joined } else "$speaker: ${body.trim()}"
        return Dialogue(display, speaker, spoken)
    }

    /**
     * Splits the text into turns, a new one at each labelled line. With lines, each unlabelled
     * line before the first label stands as a block of its own, so that it can be matched alone.
     */
    fun blocks(text: String, lines: Boolean = false): List<Dialogue> {
        val groups = mutableListOf<MutableList<String>>()
        var named = false
        text.lines().map(String::trim).filter(String::isNotEmpty).forEach { line ->
            val opens = speakerName(line) != null
            if (opens || groups.isEmpty() || (lines && !named)) groups += mutableListOf(line) else groups.last() += line
            named = named || opens
        }
        return groups.mapNotNull { parse(it.joinToString("\n")) }
    }
}
