/*
 * Decides which caption rows to keep. select first marks instruction rows, then either filters
 * rows one at a time or grows runs downward from each row that has a speaker name. Rows link only
 * when they are adjacent. isInstruction tests the canonical text of a single row, or of a joined
 * window of up to three rows, against the patterns. clippedSideFragment is a separate check on a
 * row's horizontal position.
 */
package ru.synelia.core

/**
 * Chooses caption rows. Instruction overlays are removed by patterns of game controls
 * and objectives.
 */
object CaptionLayout {
    data class Row(val text: String, val top: Float, val bottom: Float, val pink: Boolean = false)

    /**
     * These make matches land on whole space-separated words. endWord is a lookahead, so it
     * consumes nothing.
     */
    private const val startWord = "(?:^| )"
    private const val endWord = "(?= |$)"

    private val controls = Regex(
        "^(?:нажмите|удерживайте|отпустите|коснитесь)$endWord"
    )
    private val controlAction = Regex(
        startWord + "(?:нажмите|удерживайте|отпустите|коснитесь)$endWord"
    )
    private val controlCondition = Regex(
        "^(?:подойдя|находясь|стоя|во время|при|если|чтобы|для)$endWord"
    )
    private val useControl = Regex("^используйте$endWord")
    private val inputDevice = Regex(
        startWord + "(?:кнопк[ауи]|клавиш[ауи]|джойстик|стик|курсор|мышь|колесико)$endWord"
    )
    private val inputPurpose = Regex(
        startWord + "чтобы (?:ударить|отвести|прицелиться|выстрелить|перезарядить|повернуть|переместить|выбрать|подтвердить)$endWord"
    )
    private val travel = Regex(
        "^(?:летите|поезжайте|езжайте|доберитесь|вернитесь|отправляйтесь|пройдите|идите|подойдите|плывите) (?:к|в|на|до|за|по|из)$endWord"
    )
    private val escape = Regex(
        "^(?:скройтесь|сбегите|убегите|уезжайте) (?:вместе|от|из)$endWord"
    )
    private val objectives = Regex(
        "^(?:совершите посадку|нейтрализуйте|устраните|купите припасы|поговорите с|выполните разбивку)$endWord"
    )
    /**
     * This must match the whole line, not just a prefix like the patterns above. \s* also accepts
     * words written without spaces.
     */
    private val helmObjective = Regex("^сяд[ьы]те\\s*за\\s*штурвал\\s*(?:катера|яхты|лодки)$")
    /**
     * The escaped character is Cyrillic с, so a Latin c is accepted as well.
     */
    private val roomObjective = Regex(
        "^осмотрите (?:свой )?новый номер вместе [\u0441c] л[ую][\u0441c]ией$"
    )
    /**
     * A following row that starts with one of these words extends a removed instruction in
     * instructionRows.
     */
    private val hintContinuation = Regex(
        "^(?:чтобы|или|для|затем|а затем)$endWord"
    )
    /**
     * A row that ends with one of these words leaves the hint open, so the next adjacent row is
     * removed with it.
     */
    private val unfinishedHint = Regex(
        startWord + "(?:чтобы|или|для|используйте|нажмите|удерживайте|отпустите|коснитесь)$"
    )

    fun clippedSideFragment(
        text: String,
        left: Float,
        right: Float,
        height: Float,
        width: Int
    ): Boolean {
        // A row with more than 24 letters or digits is never treated as a fragment.
        if (width <= 0 || text.count { it.isLetterOrDigit() } > 24) return false
        val autonomous = right - left > width * 0.35f
        if (autonomous) return false
        val edge = maxOf(2f, height * 0.18f)
        // For example, width 1000 and height 50 give edge 9. The row is a fragment if right ≥ 991
        // and left ≥ 700, or if left ≤ 9 and right ≤ 300.
        return right >= width - edge && left >= width * 0.7f ||
            left <= edge && right <= width * 0.3f
    }

    fun isInstruction(text: String): Boolean {
        // A real character turn is never discarded by an instructional keyword.
        if (DialogueParser.speakerName(text) != null) return false
        val line = canonical(text)
        // A condition word counts only together with an action word. 'используйте' counts only
        // with a device or a purpose, so neither word matches on its own.
        return controls.containsMatchIn(line) ||
            travel.containsMatchIn(line) ||
            escape.containsMatchIn(line) ||
            objectives.containsMatchIn(line) ||
            helmObjective.matches(line) ||
            roomObjective.matches(line) ||
            (controlCondition.containsMatchIn(line) &&
                controlAction.containsMatchIn(line)) ||
            (useControl.containsMatchIn(line) &&
                (inputDevice.containsMatchIn(line) || inputPurpose.containsMatchIn(line)))
    }

    private fun hasRussianContent(text: String): Boolean {
        val letters = text.filter(Char::isLetter)
        // A row with no letters, such as digits or punctuation, is treated as Russian and kept.
        if (letters.isEmpty()) return true
        val cyrillic = letters.count { it in 'А'..'я' || it == 'ё' || it == 'Ё' }
        // For example, 10 letters need at least 6 Cyrillic ones.
        return cyrillic >= letters.length * 0.6f
    }

    fun select(rows: List<Row>): List<Int> {
        val instructionRows = instructionRows(rows)
        val named = rows.indices.filter { DialogueParser.speakerName(rows[it].text) != null }

        // Without a speaker label, each row is judged on its own.
        if (named.isEmpty()) {
            return rows.indices.filter {
                it !in instructionRows && !rows[it].pink && hasRussianContent(rows[it].text)
            }
        }

        // Each named row opens a run. Rows that come after a break and before the next named row
        // are dropped. The set merges overlapping runs, and sorting returns the indices in order.
        return buildSet {
            for (start in named) {
                add(start)
                var previous = rows[start]
                for (index in start + 1 until rows.size) {
                    val row = rows[index]
                    val isAnotherSpeaker = DialogueParser.speakerName(row.text) != null
                    if (isAnotherSpeaker || index in instructionRows ||
                        !hasRussianContent(row.text) ||
                        row.pink || !adjacent(previous, row)) break
                    add(index)
                    previous = row
                }
            }
        }.sorted()
    }

    private fun instructionRows(rows: List<Row>): MutableSet<Int> {
        val remove = mutableSetOf<Int>()
        for (start in rows.indices) {
            if (start in remove || DialogueParser.speakerName(rows[start].text) != null) continue
            val text = StringBuilder()
            // A window covers at most three rows beginning at start.
            val endLimit = minOf(start + 2, rows.lastIndex)
            for (end in start..endLimit) {
                if (DialogueParser.speakerName(rows[end].text) != null ||
                    (end > start && !adjacent(rows[end - 1], rows[end]))) break
                if (text.isNotEmpty()) text.append(' ')
                text.append(rows[end].text)
                if (isInstruction(text.toString())) {
                    // Rows removed here are skipped later as starts, so they are never rechecked.
                    remove.addAll(start..end)
                    var tail = end
                    // Because tail + 1 never exceeds endLimit, the extension stays inside the same
                    // three-row window.
                    while (tail < rows.lastIndex && tail < endLimit &&
                        DialogueParser.speakerName(rows[tail + 1].text) == null &&
                        adjacent(rows[tail], rows[tail + 1]) &&
                        (hintContinuation.containsMatchIn(canonical(rows[tail + 1].text)) ||
                            unfinishedHint.containsMatchIn(canonical(rows[tail].text)))) {
                        remove.add(++tail)
                    }
                    break
                }
                if (end == endLimit) break
            }
        }
        return remove
    }

    private fun adjacent(a: Row, b: Row): Boolean {
        val gap = b.top - a.bottom
        val height = minOf(a.bottom - a.top, b.bottom - b.top)
        // For example, heights 20 and 30 allow a gap of up to 20. Very short rows still allow 3,
        // and overlapping rows give a negative gap, so they count as adjacent.
        return gap <= maxOf(3f, height)
    }
}
