/*
 * Indexes archived dialogue lines by normalized text, anchor words and speaker, along with
 * observed line-to-line transitions, and matches newly observed Dialogue against them. Matching
 * methods first normalize input through read or Reading. They then try exact keys in byText, next
 * the neighbours of the previous line via recoverObserved, and finally fuzzy scoring of
 * anchor-word candidates. Transitions from byPrevious break ties and supply the expected next
 * line, which loosens several thresholds. All maps are built in the constructor, and the shown
 * code never changes them afterwards, so each public method only reads them.
 */
package ru.synelia.speech

import kotlin.math.abs
import ru.synelia.core.Dialogue
import ru.synelia.core.RepeatMatcher

/**
 * Lines and edges are read only during construction; every later lookup goes through the derived
 * maps.
 */
class ArchiveIndex(lines: List<ArchiveLine>, edges: List<ArchiveEdge>) {
    val entries = lines.associateBy { it.id }
    /**
     * Counts archived lines per normalized speaker; its keys also act as the set of known speakers
     * for inferredName and confirmObserved.
     */
    private val speakerCounts = lines.groupingBy { key(it.speaker) }.eachCount()
    /**
     * Each line keeps readings of both its text and its caption, deduplicated by compact form so
     * an identical caption is scored only once.
     */
    private val readings = lines.associate { line ->
        line.id to listOf(Reading(line.text), Reading(line.caption)).distinctBy { it.compact }
    }
    /**
     * Maps each anchor word to the ids of lines whose text or caption contains it; match uses it
     * to pick fuzzy candidates.
     */
    private val byWord = buildMap<String, MutableSet<String>> {
        readings.forEach { (id, forms) ->
            forms.flatMap { it.anchors }.toSet().forEach { word -> getOrPut(word) { mutableSetOf() }.add(id) }
        }
    }
    /**
     * Both the key form and the Reading compact form of text and caption point to the line, so
     * either normalization of an observation finds it; one key may hold several lines.
     */
    private val byText = buildMap<String, MutableSet<ArchiveLine>> {
        lines.forEach { line ->
            listOf(line.text, line.caption).forEach { text ->
                getOrPut(key(text)) { mutableSetOf() }.add(line)
                getOrPut(Reading(text).compact) { mutableSetOf() }.add(line)
            }
        }
    }
    /**
     * Lists the successors of each line id, most observed first, with ties ordered by target id so
     * the order is deterministic.
     */
    private val byPrevious = edges.groupBy { it.from }.mapValues { (_, values) ->
        values.sortedWith(compareByDescending<ArchiveEdge> { it.observations }.thenBy { it.to })
    }

    /**
     * Confirms recognized text with a known speaker: below confidence 82 it returns nothing, from
     * 82 to 89 only neighbour recovery can succeed, and exact-text matches need 90 or more.
     */
    fun confirmObserved(
        dialogue: Dialogue,
        previous: String?,
        confidence: Int = 100,
    ): ArchiveLine? {
        if (confidence < 82) return null
        val speaker = key(dialogue.speaker ?: return null)
        val reading = Reading(dialogue.text)
        val compact = reading.compact
        // When the compact form misses, a one-letter form is retried through
        // singleLetterLookalikes before falling back to the neighbours of previous; the interface
        // label suffix is tolerated only at confidence 90 or more.
        val exact = byText[compact] ?: singleLetterLookalikes[compact]?.let { byText[it] }
            ?: return recoverObserved(Heard(reading, setOf(speaker)), previous, confidence >= 90)
        if (confidence < 90) return null
        val sameVoice = exact.filter { key(it.speaker) == speaker }
        // A text of 7 or more compact characters that belongs to exactly one archived line of this
        // speaker is accepted without consulting transitions.
        if (compact.length >= 7) sameVoice.singleOrNull()?.let { return it }
        val nextId = reliableNext(previous)
        // Shorter or ambiguous texts must be the reliable successor of previous, otherwise nothing
        // is returned.
        val expected = exact.singleOrNull { it.id == nextId } ?: return null
        if (expected in sameVoice) {
            if (compact.length > 1) return expected
            // A one-character line is only trusted when its closing punctuation agrees
            val sign = dialogue.text.trim().lastOrNull()
            return expected.takeIf {
                (sign == '?' || sign == '!') && it.caption.trim().lastOrNull() == sign
            }
        }
        // An expected line from another voice is accepted only when the speaker is unknown to the
        // archive and the text is unique, at least 24 compact characters long and has at least
        // three anchor words.
        return expected.takeIf {
            speaker !in speakerCounts &&
                exact.size == 1 &&
                compact.length >= 24 &&
                reading.anchors.size >= 3
        }
    }

    /**
     * Tries exact keys first, then neighbour recovery, then anchor-based fuzzy scoring; null means
     * there was no single best answer.
     */
    fun match(dialogue: Dialogue, previous: String?, aliases: Set<String> = emptySet()): ArchiveLine? {
        val heard = read(dialogue, aliases)
        // The raw key of the original text and the compact form of the cleaned text are both
        // tried; distinct avoids a second lookup when they agree.
        listOf(key(dialogue.text), heard.reading.compact).distinct().forEach { key ->
            val exact = byText[key]
            if (exact != null) return chooseExact(exact, heard.names, previous, key.length)
        }
        recoverObserved(heard, previous, allowInterfaceSuffix = true)?.let { return it }
        val reading = heard.reading
        // Fuzzy search needs at least 13 compact characters and two anchors, since score rejects
        // fewer than two shared anchors anyway.
        if (reading.compact.length < 13 || reading.anchors.size < 2) return null

        val expected = reliableNext(previous)
        // Rarest anchors first, so the candidate set stays small
        val candidateWords = reading.anchors
            .sortedBy { byWord[it]?.size ?: Int.MAX_VALUE }
            .take(5)
        // Anchors shared by more than 512 lines are skipped as too common; the expected successor
        // is always a candidate, even without a shared anchor.
        val candidates = buildSet {
            candidateWords.forEach { word ->
                byWord[word]?.takeIf { it.size <= 512 }?.let { addAll(it) }
            }
            expected?.let { add(it) }
        }
        val choices = candidates.mapNotNull { id ->
            val line = entries.getValue(id)
            if (!speakerFits(line, heard.names)) return@mapNotNull null
            val best = readings.getValue(id).mapNotNull { score(it, reading, id == expected) }.maxOrNull()
                ?: return@mapNotNull null
            // A line whose speaker is among the heard names gets 5 extra points, e.g. 92 becomes
            // 97, which can lift it above an unnamed line.
            line to best + if (heard.names.contains(key(line.speaker))) 5 else 0
        }.sortedByDescending { it.second }
        val best = choices.firstOrNull() ?: return null
        // A tie at the top score yields null rather than an arbitrary pick.
        return best.first.takeIf { choices.size == 1 || best.second > choices[1].second }
    }

    fun sameOccurrence(line: ArchiveLine, dialogue: Dialogue, aliases: Set<String> = emptySet()): Boolean =
        sameOccurrence(line, read(dialogue, aliases))

    /**
     * Returns the first id, in the collection's iteration order, whose line exists and passes
     * sameOccurrence; unknown ids are skipped.
     */
    fun findOccurrence(
        ids: Collection<String>,
        dialogue: Dialogue,
        aliases: Set<String>,
    ): ArchiveLine? {
        val heard = read(dialogue, aliases)
        return ids.firstNotNullOfOrNull { id ->
            entries[id]?.takeIf { sameOccurrence(it, heard) }
        }
    }

    /**
     * Scoring here always treats the line as predicted, so the substring rule of score applies.
     */
    private fun sameOccurrence(line: ArchiveLine, heard: Heard): Boolean {
        if (!speakerFits(line, heard.names)) return false
        val reading = heard.reading
        // There are three alternatives, because && binds tighter than ||: a score, a one-word
        // Latin-to-Cyrillic noise match when the speaker is named, or the archived text followed
        // by a stray trailing word 0, e.g. archived important [] against observed [0].
        return readings.getValue(line.id).any { archived ->
            score(archived, reading, predicted = true) != null ||
                key(line.speaker) in heard.names && matchesWithNoise(archived, reading, true) ||
                reading.words.lastOrNull() == "0" &&
                archived.important + "0" == reading.important &&
                (archived.compact.length >= 12 ||
                    archived.words.size >= 3 && key(line.speaker) in heard.names) &&
                reading.compact.dropLast(1) == archived.compact
        }
    }

    private fun recoverObserved(
        heard: Heard,
        previous: String?,
        allowInterfaceSuffix: Boolean,
    ): ArchiveLine? {
        // Only previous itself and its reliable successor are considered, so both a repeated line
        // and the expected next line can be recovered.
        val neighbors = listOfNotNull(previous, reliableNext(previous))
            .distinct()
            .mapNotNull { entries[it] }
        // The speaker must be among the heard names, so an observation with no names never
        // recovers; more than one match returns null.
        val matches = neighbors.filter { line ->
            key(line.speaker) in heard.names &&
                readings.getValue(line.id).any {
                    matchesWithNoise(
                        full = it,
                        observed = heard.reading,
                        allowLabel = allowInterfaceSuffix,
                    )
                }
        }
        return matches.singleOrNull()
    }

    private fun matchesWithNoise(
        full: Reading,
        observed: Reading,
        allowLabel: Boolean,
    ): Boolean {
        // An interface label is 2 to 4 capital Latin letters after a Cyrillic letter and
        // whitespace, possibly followed by end punctuation; it is cut off, and the rest must equal
        // the full compact form.
        if (allowLabel && full.anchors.size >= 3) {
            val suffix = Regex("(?<=[а-яА-ЯёЁ])\\s+[A-Z]{2,4}[.!?…]*$")
                .find(observed.text)
            if (suffix != null && key(observed.text.substring(0, suffix.range.first)) == full.compact) {
                return true
            }
        }
        // Otherwise exactly one word may differ: an all-lowercase Latin word of five or more
        // letters, read at the same length with Cyrillic lookalikes, e.g. canon heard as сапоп.
        if (full.words.size != observed.words.size || full.anchors.size < 2) return false
        val differences = full.words.zip(observed.words).filter { it.first != it.second }
        val (truth, heard) = differences.singleOrNull() ?: return false
        if (truth.length < 5 || truth.length != heard.length || truth.any { it !in 'a'..'z' }) return false
        val latinLookalikes = mapOf(
            'a' to "а",
            'c' to "с",
            'e' to "е",
            'm' to "мт",
            'n' to "нп",
            'o' to "о",
            'p' to "р",
            'x' to "х",
            'y' to "у",
        )
        return heard.any { it in 'а'..'я' } && truth.zip(heard).all { (latin, russian) ->
            latin == russian || latinLookalikes[latin]?.contains(russian) == true
        }
    }

    private fun chooseExact(
        choices: Set<ArchiveLine>,
        names: Set<String>,
        previous: String?,
        keyLength: Int,
    ): ArchiveLine? {
        val named = choices.filter { key(it.speaker) in names }
        // With names, only lines of those speakers count, falling back to lines with a blank
        // speaker; without names, every choice stays.
        val resolved = if (names.isEmpty()) choices else named.ifEmpty { choices.filter { it.speaker.isBlank() } }
        // A single remaining line is trusted outright only if a name backed it or the key has at
        // least 7 characters; short unnamed keys go to transitions.
        if (resolved.size == 1 && (names.isNotEmpty() || keyLength >= 7)) return resolved.first()
        val ids = resolved.map { it.id }.toSet()
        // Otherwise the most observed transition from previous into the remaining set wins, but
        // only if it is strictly ahead of the runner-up.
        val edges = byPrevious[previous].orEmpty().filter { it.to in ids }
        return edges.firstOrNull()?.takeIf { edges.size == 1 || it.observations > edges[1].observations }
            ?.let { entries[it.to] }
    }

    private fun speakerFits(line: ArchiveLine, names: Set<String>): Boolean =
        names.isEmpty() || line.speaker.isBlank() || key(line.speaker) in names

    /**
     * Collects candidate speaker keys from aliases, the speaker field and an inline name prefix,
     * then strips noise from the text before building its Reading.
     */
    private fun read(dialogue: Dialogue, aliases: Set<String>): Heard {
        val names = aliases.map { key(it) }.filter { it.isNotEmpty() }.toMutableSet()
        var text = dialogue.text
        val speaker = dialogue.speaker
        if (speaker != null) {
            val spoken = key(speaker)
            if (spoken.isNotEmpty()) names += spoken
            inferredName(spoken)?.let(names::add)
        } else {
            // Without a speaker field, the name may be written inline before ':' or the first space
            val colon = text.indexOf(':')
            val space = text.indexOf(' ')
            // The colon wins when it falls at index 2 to 32; otherwise the first space at index 3
            // to 20 is tried, e.g. Анна: Привет splits at 4.
            val end = if (colon in 2..32) colon else space.takeIf { it in 3..20 } ?: -1
            if (end > 0) {
                val candidate = key(text.substring(0, end))
                val name = inferredName(candidate)
                // A space-delimited prefix is accepted only as a near miss that begins with the
                // inferred name, e.g. аннаа for the archived анна; an exact speaker word before a
                // space stays part of the text.
                if (name != null && (end == colon || name != candidate && candidate.startsWith(name))) {
                    names += name
                    text = text.substring(end + 1)
                }
            }
        }
        // Standalone runs of three or more zeros become spaces, and a trailing 1 to 3 capital
        // Latin letters or a single Cyrillic letter after sentence punctuation is removed.
        text = text
            .replace(zeroRun, " ")
            .trim()
            .replace(trailingGlyph, "")
        return Heard(Reading(text), names)
    }

    /**
     * Exact archive speaker keys win; otherwise a key of 4 or more characters maps to the only
     * archived speaker within one edit, and several such speakers give null.
     */
    private fun inferredName(compact: String): String? {
        if (compact in speakerCounts && compact.isNotEmpty()) return compact
        if (compact.length < 4) return null
        return speakerCounts.keys
            .filter { it.length >= 4 && distance(compact, it, limit = 1) <= 1 }
            .singleOrNull()
    }

    private fun score(
        full: Reading,
        observed: Reading,
        predicted: Boolean,
    ): Int? {
        // Negations and numbers must agree exactly, so a dropped не or a changed digit never
        // scores.
        if (observed.important != full.important || full.compact.isEmpty()) return null
        val anchors = full.anchors.intersect(observed.anchors).size
        if (anchors < 2) return null
        val left = full.compact
        val right = observed.compact
        // Allowed edits grow by one per 12 characters, clamped to 1 through 4, e.g. 30 characters
        // allow 2 and 60 allow 4; one edit scores 92.
        val limit = (maxOf(left.length, right.length) / 12).coerceIn(1, 4)
        val edits = distance(left, right, limit)
        if (edits <= limit && plausibleEdit(full, observed)) return 100 - edits * 8
        // Score bands rank the evidence: close edits 68 to 100, foreign-word spelling 71,
        // predicted substring 67 to 70, prefix or suffix fragment 50 to 53.
        if (anchors >= 3 && foreignWordVariant(full, right)) return 71
        val ratio = right.length.toDouble() / left.length
        // Substring acceptance needs the line to be expected and the observation to cover at least
        // 34 percent of it, e.g. 12 of 30 characters.
        if (predicted && ratio >= 0.34 && left.contains(right)) return 65 + anchors.coerceAtMost(5)
        // Unpredicted fragments must be a prefix or suffix, at least 18 characters long and at
        // least 63 percent of the archived length.
        return if (
            ratio >= 0.63 && right.length >= 18 && (left.startsWith(right) || left.endsWith(right))
        ) 48 + anchors.coerceAtMost(5) else null
    }

    /**
     * Different word counts pass, as do one-word changes of different length; a same-length change
     * must be a single character swapped within one lookalikes group, e.g. л for п.
     */
    private fun plausibleEdit(full: Reading, heard: Reading): Boolean {
        if (full.words.size != heard.words.size) return true
        val differences = full.words.zip(heard.words).filter { it.first != it.second }
        if (differences.size != 1) return false
        val (left, right) = differences.single()
        if (left.length != right.length) return true
        val changed = left.zip(right).filter { it.first != it.second }
        return changed.size == 1 && lookalikes.any {
            it.contains(changed.single().first) && it.contains(changed.single().second)
        }
    }

    /**
     * Tries each Latin word of five or more letters as the replaced span: the replacement must
     * contain a Cyrillic letter and differ in length by at most 2, and the rest of heard must line
     * up with the surrounding compact text, allowing one lookalike mismatch.
     */
    private fun foreignWordVariant(full: Reading, heard: String): Boolean {
        var position = 0
        full.words.forEach { word ->
            val end = position + word.length
            if (word.length >= 5 && word.all { it in 'a'..'z' }) {
                val prefix = full.compact.take(position)
                val suffix = full.compact.substring(end)
                val replacementLength = heard.length - prefix.length - suffix.length
                if (
                    replacementLength in word.length - 2..word.length + 2 &&
                    heard.substring(prefix.length, prefix.length + replacementLength)
                        .any { it in 'а'..'я' }
                ) {
                    val changed = (prefix + suffix).zip(heard.take(prefix.length) + heard.takeLast(suffix.length))
                        .filter { it.first != it.second }
                    if (
                        changed.isEmpty() ||
                        changed.size == 1 && lookalikes.any { it.contains(changed.single().first) && it.contains(changed.single().second) }
                    ) return true
                }
            }
            position = end
        }
        return false
    }

    // The most observed successor counts only if it holds at least three quarters of all observations
    private fun reliableNext(previous: String?): String? {
        val edges = byPrevious[previous].orEmpty()
            .filter { it.to != previous && it.to in entries }
        val edge = edges.firstOrNull() ?: return null
        return edge.to.takeIf {
            // For example, 6 of 8 observations qualify (24 >= 24) while 5 of 7 do not; self loops
            // and successors missing from entries are ignored, and Long arithmetic keeps the
            // products from overflowing.
            edge.observations.toLong() * 4 >= edges.sumOf { it.observations.toLong() } * 3
        }
    }

    /**
     * Looser than reliableNext: the top successor only needs strictly more observations than the
     * runner-up, not three quarters.
     */
    fun next(previous: String): ArchiveLine? {
        val edges = byPrevious[previous].orEmpty().filter { it.to != previous && it.to in entries }
        val edge = edges.firstOrNull() ?: return null
        return edge.to.takeIf { edges.size == 1 || edge.observations > edges[1].observations }
            ?.let(entries::get)
    }

    /**
     * Names are keyed and deduplicated first, so two spellings of one speaker count its lines
     * once.
     */
    fun countFor(names: Set<String>): Int =
        names.map { key(it) }.toSet().sumOf { speakerCounts[it] ?: 0 }

    private data class Heard(val reading: Reading, val names: Set<String>)

    /**
     * compact is the words joined together, anchors are distinct words of four or more characters
     * containing a letter, and important lists negations and digit runs in order.
     */
    internal class Reading(val text: String) {
        val words = RepeatMatcher.words(text)
        val compact = words.joinToString("")
        val anchors = words.filter { it.length >= 4 && it.any(Char::isLetter) }.toSet()
        val important = words.flatMap { word ->
            if (word in negatives) listOf(word) else numbers.findAll(word).map { it.value }.toList()
        }
    }

    companion object {
        /**
         * For example, Ёлка, 2! becomes елка2.
         */
        fun key(value: String): String = value.lowercase().replace('ё', 'е').replace(separator, "")

        private val separator = Regex("[^\\p{L}\\p{N}]+")
        private val zeroRun = Regex("(?<![\\p{L}\\p{N}])0{3,}(?![\\p{L}\\p{N}])")
        private val trailingGlyph = Regex(
            "(?<=[.!?…])\\s+(?:[A-Z]{1,3}|[а-яА-ЯёЁ])$",
        )
        private val numbers = Regex("\\d+")
        private val negatives = setOf("не", "ни", "нет", "без", "нельзя", "никогда")
        /**
         * Each group holds Cyrillic letters treated as mutual misreadings by plausibleEdit and
         * foreignWordVariant.
         */
        private val lookalikes = listOf("лп", "бв", "шщ", "ий", "ьыъ", "осе", "пн", "дл", "оа")
        private val singleLetterLookalikes = mapOf("a" to "а", "o" to "о")

        // Levenshtein distance that gives up with limit + 1 once the limit is exceeded
        private fun distance(left: String, right: String, limit: Int): Int {
            if (abs(left.length - right.length) > limit) return limit + 1
            // Two rolling rows suffice; they are swapped after each character instead of being
            // reallocated.
            var previous = IntArray(right.length + 1) { it }
            var current = IntArray(right.length + 1)
            left.forEachIndexed { i, lc ->
                current[0] = i + 1
                var smallest = current[0]
                right.indices.forEach { j ->
                    current[j + 1] = minOf(
                        current[j] + 1,
                        previous[j + 1] + 1,
                        previous[j] + if (lc == right[j]) 0 else 1,
                    )
                    smallest = minOf(smallest, current[j + 1])
                }
                // Every later row is at least this row's minimum, so once the minimum exceeds the
                // limit the final distance must too.
                if (smallest > limit) return limit + 1
                val swap = previous
                previous = current
                current = swap
            }
            return previous[right.length]
        }
    }
}
