/*
 * Tracks several caption lines shown at once by giving each block its own slot with a private
 * SubtitleTracker, so each line is confirmed on its own. observe drops stale slots, turns the
 * observation into blocks (optionally swapped for archive matches), binds blocks to slots, feeds
 * each slot's tracker and returns the dialogues confirmed in this call. The read-only properties
 * hold the outcome of the latest observe call. duplicatePending and cooldown replace only the
 * decision and reason in evidence. reset clears the slots and all of that state.
 */
package ru.synelia.core

class CaptionStreamTracker {
    /**
     * Per-line state: the dialogue last bound to the slot, when that happened, and the slot's own
     * tracker; seenAt drives expiry in observe.
     */
    private class Slot(
        var last: Dialogue,
        var seenAt: Long,
        val tracker: SubtitleTracker = SubtitleTracker()
    )

    private val slots = mutableListOf<Slot>()

    var evidence = SubtitleTracker.Evidence()
        private set
    var blockCount = 0
        private set
    var retainedCount = 0
        private set
    var visibleDialogue: Dialogue? = null
        private set
    var displayDialogue: Dialogue? = null
        private set
    var lastConfirmationMs = 0L
        private set

    fun reset() {
        slots.clear()
        evidence = SubtitleTracker.Evidence()
        blockCount = 0
        retainedCount = 0
        visibleDialogue = null
        displayDialogue = null
        lastConfirmationMs = 0L
    }

    /**
     * Keys are compared with all whitespace removed, so "a b" matches "ab". With no visible
     * dialogue, null never equals a key, so the result is false.
     */
    fun isVisibleVersion(dialogue: Dialogue): Boolean =
        visibleDialogue?.key?.filterNot(Char::isWhitespace) ==
            dialogue.key.filterNot(Char::isWhitespace)

    fun duplicatePending(id: Long, kind: RepeatMatcher.Kind? = null) {
        evidence = evidence.copy(
            decision = SubtitleTracker.Decision.DUPLICATE,
            reason = "уже #$id${kind?.let { " · ${it.label}" }.orEmpty()}"
        )
    }

    /**
     * Remaining time is rounded up to whole seconds: 1001 ms shows 2, 1000 shows 1, 0 shows 0.
     */
    fun cooldown(id: Long, remainingMs: Long, kind: RepeatMatcher.Kind? = null) {
        evidence = evidence.copy(
            decision = SubtitleTracker.Decision.COOLDOWN,
            reason = "#$id ещё ${(remainingMs + 999) / 1000}с${kind?.let { " · ${it.label}" }.orEmpty()}"
        )
    }

    private fun speaker(dialogue: Dialogue) =
        canonical(dialogue.speaker.orEmpty())

    /**
     * Blocks count as the same line when canonical speakers and RepeatMatcher text keys both
     * match; a missing speaker is compared as an empty one.
     */
    private fun same(a: Dialogue, b: Dialogue): Boolean =
        speaker(a) == speaker(b) && RepeatMatcher.key(a.text) == RepeatMatcher.key(b.text)

    fun observe(
        observation: Observation,
        now: Long,
        processingMs: Long = 0L,
        confirmArchive: ((Dialogue) -> Dialogue?)? = null
    ): List<Dialogue> {
        // Slots not seen for this long are dropped; the window grows with processing time.
        val slotAge = 1_800L.coerceAtLeast(
            (processingMs.coerceAtLeast(0L) * 2L + 500L).coerceAtMost(6_000L)
        )
        // Negative processing counts as 0. For 200 ms the formula gives 900, raised to 1800; 1500
        // ms gives 3500; 4000 ms gives 8500, capped at 6000.
        slots.removeAll { now - it.seenAt > slotAge }

        val exactBlocks = when (observation) {
            is Observation.Text -> observation.blocks
            is Observation.Uncertain ->
                DialogueParser.blocks(observation.text, confirmArchive != null)
            Observation.Empty -> emptyList()
        }.mapNotNull { dialogue ->
            val archived = confirmArchive?.invoke(dialogue)
            // An archive hit replaces the block. Without a hit, an uncertain block whose display
            // text DialogueParser.parse rejects is dropped, but only when an archive lookup was
            // given. Any other block passes unchanged.
            when {
                archived != null -> archived
                observation is Observation.Uncertain &&
                    confirmArchive != null &&
                    DialogueParser.parse(dialogue.displayText) == null -> null
                else -> dialogue
            }
        }
        blockCount = exactBlocks.size
        retainedCount = 0
        // With no blocks, every existing slot's tracker gets the whole observation. Empty yields
        // EMPTY and anything else WEAK, and both shown lines are cleared.
        if (exactBlocks.isEmpty()) {
            slots.forEach { it.tracker.observe(observation, now, processingMs) }
            evidence = SubtitleTracker.Evidence(
                decision = if (observation == Observation.Empty) {
                    SubtitleTracker.Decision.EMPTY
                } else {
                    SubtitleTracker.Decision.WEAK
                }
            )
            visibleDialogue = null
            displayDialogue = null
            return emptyList()
        }

        // First bind blocks to slots with the same speaker and text, then by speaker alone.
        val used = linkedSetOf<Slot>()
        // First pass binds exact matches greedily in block order. used ensures a slot serves at
        // most one block.
        val bindings = Array(exactBlocks.size) { index ->
            slots.firstOrNull { it !in used && same(it.last, exactBlocks[index]) }
                ?.also { used += it }
        }
        exactBlocks.forEachIndexed { index, dialogue ->
            if (bindings[index] == null) {
                // Second pass gives each unbound block an unclaimed slot with the same speaker, or
                // else a new slot. For example, two blocks from one speaker with one old slot
                // reuse it once and create one new slot.
                val slot = slots.firstOrNull {
                    it !in used && speaker(it.last) == speaker(dialogue)
                } ?: Slot(dialogue, now).also(slots::add)
                bindings[index] = slot
                used += slot
            }
        }

        // Slots left without a block are fed Empty, so their trackers see that line as absent.
        slots.filterNot { it in used }.forEach { slot ->
            slot.tracker.observe(Observation.Empty, now, processingMs)
        }

        val confirmed = mutableListOf<Dialogue>()
        var confirmedEvidence: SubtitleTracker.Evidence? = null
        exactBlocks.forEachIndexed { index, dialogue ->
            val slot = checkNotNull(bindings[index])
            slot.last = dialogue
            slot.seenAt = now
            // Each tracker sees only its own block, with the original observation kind and
            // confidence.
            val singleObservation = when (observation) {
                is Observation.Text -> Observation.Text(dialogue, observation.confidence)
                is Observation.Uncertain -> Observation.Uncertain(
                    dialogue.displayText,
                    observation.confidence
                )
                Observation.Empty -> Observation.Empty
            }
            // Blocks resolved from the archive skip normal observation and are confirmed directly.
            val confirmation = if (dialogue.archiveId != null) {
                slot.tracker.confirmArchive(dialogue)
            } else {
                slot.tracker.observe(singleObservation, now, processingMs)
            }
            if (confirmation != null) {
                lastConfirmationMs = slot.tracker.lastConfirmationMs
                // confirmationMs is replaced by the tracker's confirmation time.
                confirmed.add(confirmation.copy(confirmationMs = lastConfirmationMs))
                confirmedEvidence = slot.tracker.evidence
            } else if (slot.tracker.evidence.decision == SubtitleTracker.Decision.REPEAT) {
                retainedCount += 1
            }
            // The last block sets the shown lines and the base evidence. visibleDialogue stays
            // null unless the tracker's visible version matches this block.
            if (index == exactBlocks.lastIndex) {
                displayDialogue = dialogue
                visibleDialogue = slot.tracker.visibleDialogue
                    ?.takeIf { slot.tracker.isVisibleVersion(dialogue) }
                evidence = slot.tracker.evidence
            }
        }

        // Evidence from the last confirming block, if any, overrides that of the last block.
        confirmedEvidence?.let { evidence = it }
        // Three blocks with one confirmed and one retained give "репл:3 +1 =1", followed by any
        // existing reason.
        evidence = evidence.copy(
            reason = "репл:$blockCount +${confirmed.size} =$retainedCount" +
                evidence.reason.takeIf(String::isNotBlank)?.let { " · $it" }.orEmpty()
        )
        return confirmed
    }
}
