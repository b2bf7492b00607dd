/*
 * Decides whether an incoming line repeats an earlier one by reducing each text to a word list and
 * comparing keys built from the concatenated words and their numbers. match returns only EXACT or
 * null. The two Dialogue checks add speaker, archive-id and length gates, then tolerate either a
 * stray Latin i or one changed interior letter.
 */
package ru.synelia.core

/**
 * Recognizes a re-shown line.
 *
 * [match] is EXACT-only: lines collide only when they are the same words after
 * [canonical] and the Latin-to-Cyrillic look-alike normalisation, and carry the
 * same numbers in the same order.
 */
object RepeatMatcher {
    enum class Kind(val code: String, val label: String) {
        EXACT("exact", "та же реплика"),
        OCR("ocr_variant", "вариант OCR"),
        FRAGMENT("trailing_fragment", "часть реплики")
    }

    /**
     * Used only on words that already contain a Cyrillic letter, so purely Latin words keep their
     * spelling. Latin i is not mapped here and is left to visibleKey.
     */
    private val lookalikes = mapOf(
        'a' to 'а', 'c' to 'с', 'e' to 'е', 'o' to 'о', 'p' to 'р', 'x' to 'х',
        'y' to 'у', 'k' to 'к', 'm' to 'м', 't' to 'т', 'b' to 'в', 'h' to 'н'
    )
    private val numbers = Regex("\\d+")

    internal fun words(text: String): List<String> =
        canonical(text).split(' ').filter(String::isNotEmpty).map { word ->
            if (word.any { it in 'а'..'я' }) word.map { char ->
                lookalikes[char] ?: char
            }.joinToString("") else word
        }

    fun key(text: String) = key(words(text))

    /**
     * Words are joined without spaces, so different splits of the same letters collide. Numbers
     * are read from the space-joined text instead: "1 2" and "12" share the letter part but give
     * numbers "1,2" versus "12".
     */
    private fun key(words: List<String>): String =
        words.joinToString(" ").let { raw ->
            words.joinToString("") + "|" + numbers.findAll(raw).joinToString(",") { item -> item.value }
        }

    /** Same speaker, no archive ids, long enough, and equal once a stray Latin "i" is ignored. */
    internal fun sameVisibleVariant(previous: Dialogue, incoming: Dialogue): Boolean {
        if (previous.archiveId != null || incoming.archiveId != null) return false
        if (canonical(previous.speaker.orEmpty()) !=
                canonical(incoming.speaker.orEmpty())) return false
        val before = words(previous.text)
        val after = words(incoming.text)
        // Both lines need at least 5 words and 30 characters of word text, with spaces not
        // counted.
        if (minOf(before.size, after.size) < 5 ||
            minOf(before.sumOf(String::length), after.sumOf(String::length)) < 30) return false
        // Tries both readings of a stray Latin i inside a Cyrillic word, first as и and then as
        // nothing, after dropping standalone и words on both sides.
        return visibleKey(before, "и") == visibleKey(after, "и") ||
            visibleKey(before, "") == visibleKey(after, "")
    }

    private fun visibleKey(words: List<String>, dot: String) = key(words
        .filterNot { it == "и" }
        .map { word -> if ('i' in word && word.any { it in 'а'..'я' }) word.replace("i", dot) else word })

    /**
     * True when the incoming line of the same named speaker, neither line having
     * an archive id, differs from the previous one in exactly one letter that sits
     * inside (not at either end of) a word of at least five characters.
     */
    internal fun likelyVisibleCorrection(previous: Dialogue, incoming: Dialogue): Boolean {
        val speaker = canonical(previous.speaker.orEmpty())
        // Unlike sameVisibleVariant, a blank speaker is rejected here.
        if (speaker.isEmpty() || canonical(incoming.speaker.orEmpty()) != speaker ||
            previous.archiveId != null || incoming.archiveId != null) return false
        val before = words(previous.text)
        val after = words(incoming.text)
        val beforeText = before.joinToString("")
        val afterText = after.joinToString("")
        if (minOf(before.size, after.size) < 5 || beforeText.length < 28 ||
            beforeText.length != afterText.length) return false
        val changed = beforeText.indices.filter { beforeText[it] != afterText[it] }
        if (changed.size != 1) return false
        // The one differing position must be a letter on both sides and interior in both word
        // lists. Word boundaries may differ between the lines even when the concatenated lengths
        // match.
        val index = changed.single()
        return beforeText[index].isLetter() && afterText[index].isLetter() &&
            hasInteriorLetter(before, index) && hasInteriorLetter(after, index)
    }

    /**
     * Walks the words to find the one holding index. For a 6-letter word, local must be 1 to 4.
     */
    private fun hasInteriorLetter(words: List<String>, index: Int): Boolean {
        var offset = 0
        words.forEach { word ->
            val local = index - offset
            offset += word.length
            if (index < offset) return word.length >= 5 && local in 1 until word.lastIndex
        }
        return false
    }

    fun match(previous: String, incoming: String): Kind? {
        val oldWords = words(previous)
        val newWords = words(incoming)
        if (oldWords.isEmpty() || newWords.isEmpty()) return null
        val oldText = oldWords.joinToString("")
        val newText = newWords.joinToString("")
        val sameNumbers = numbers.findAll(oldWords.joinToString(" ")).map { it.value }.toList() ==
            numbers.findAll(newWords.joinToString(" ")).map { it.value }.toList()
        return if (oldText == newText && sameNumbers) Kind.EXACT else null
    }
}
