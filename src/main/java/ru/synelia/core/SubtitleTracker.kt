/*
 * Confirms one caption line before it is spoken. A clear reading must be seen in a row for the
 * required number of frames (one when OCR is slow); an uncertain reading must also be read twice
 * word for word. A line still on screen after it was accepted is a repeat, not a new line.
 */
package ru.synelia.core

class SubtitleTracker {
    enum class Decision(val label: String) {
        EMPTY("ПУСТО"),
        WEAK("НЕУВЕРЕННО"),
        CONFIRMING("ПОДТВЕРЖДЕНИЕ"),
        ACCEPTED("ПРИНЯТО"),
        REPEAT("ПОВТОР"),
        DUPLICATE("ДУБЛЬ"),
        COOLDOWN("ПАУЗА")
    }

    data class Evidence(
        val decision: Decision = Decision.EMPTY,
        val reason: String = "",
        val votes: Int = 0,
        val required: Int = 0,
        val requireMatching: Boolean = false,
        val matching: Int = 0
    )

    private var candidate: Dialogue? = null
    private var votes = 0
    private var matching = 0

    var evidence = Evidence()
        private set
    var visibleDialogue: Dialogue? = null
        private set
    var lastConfirmationMs = 0L
        private set

    fun isVisibleVersion(dialogue: Dialogue): Boolean {
        val visible = visibleDialogue ?: return false
        return RepeatMatcher.key(visible.displayText) == RepeatMatcher.key(dialogue.displayText) ||
            RepeatMatcher.sameVisibleVariant(visible, dialogue) ||
            RepeatMatcher.likelyVisibleCorrection(visible, dialogue)
    }

    fun observe(observation: Observation, now: Long, processingMs: Long = 0L): Dialogue? {
        val (dialogue, uncertain) = when (observation) {
            is Observation.Text -> observation.dialogue to false
            is Observation.Uncertain -> DialogueParser.parse(observation.text) to true
            Observation.Empty -> null to false
        }
        if (dialogue == null) {
            candidate = null
            votes = 0
            matching = 0
            if (observation == Observation.Empty) visibleDialogue = null
            evidence = Evidence(if (observation == Observation.Empty) Decision.EMPTY else Decision.WEAK)
            return null
        }
        if (isVisibleVersion(dialogue)) {
            candidate = null
            votes = 0
            matching = 0
            evidence = Evidence(Decision.REPEAT, "на экране")
            return null
        }
        val previous = candidate
        if (previous != null && RepeatMatcher.key(previous.displayText) == RepeatMatcher.key(dialogue.displayText)) {
            votes += 1
            if (previous.displayText == dialogue.displayText) matching += 1
        } else {
            votes = 1
            matching = 1
        }
        candidate = dialogue
        val required = if (processingMs >= 1_000L) 1 else 2
        if (votes < required || uncertain && matching < 2) {
            evidence = Evidence(Decision.CONFIRMING, "", votes, required, uncertain, matching)
            return null
        }
        evidence = Evidence(Decision.ACCEPTED, "", votes, required, uncertain, matching)
        return accept(dialogue, now)
    }

    /** A line found in the game's archive needs no votes: it is accepted unless already shown. */
    fun confirmArchive(dialogue: Dialogue): Dialogue? {
        if (isVisibleVersion(dialogue)) {
            evidence = Evidence(Decision.REPEAT, "архив")
            return null
        }
        evidence = Evidence(Decision.ACCEPTED, "архив", 1, 1)
        return accept(dialogue, System.currentTimeMillis())
    }

    private fun accept(dialogue: Dialogue, now: Long): Dialogue {
        candidate = null
        votes = 0
        matching = 0
        visibleDialogue = dialogue
        lastConfirmationMs = now
        return dialogue
    }
}
