/*
 * Unit tests of CaptionStreamTracker and DialogueParser, with plain timestamps in milliseconds. A
 * line is confirmed once, on its second matching read, and later reads report REPEAT. Two speakers
 * in one frame give two lines, and an empty frame clears the visible line. An archive match passed
 * to observe confirms the line on its first read.
 */
package ru.synelia.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CaptionTrackingTest {
    /**
     * Builds a confident reading from raw text; parse must find a labelled line, or the !! throws,
     * and the raw text's blocks go along with it.
     */
    private fun text(raw: String) = Observation.Text(DialogueParser.parse(raw)!!, 95, DialogueParser.blocks(raw))

    @Test
    fun captionIsConfirmedOnceAfterTwoReadsAndThenRepeats() {
        val tracker = CaptionStreamTracker()
        val line = text("Элли: Держись рядом (шёпотом)")
        assertTrue(tracker.observe(line, 1_000).isEmpty())
        assertEquals(SubtitleTracker.Decision.CONFIRMING, tracker.evidence.decision)
        val confirmed = tracker.observe(line, 1_200).single()
        assertEquals("Элли", confirmed.speaker)
        // The direction in parentheses is dropped from the confirmed text.
        assertEquals("Держись рядом", confirmed.text)
        assertEquals(1_200L, confirmed.confirmationMs)
        assertTrue(tracker.observe(line, 1_400).isEmpty())
        assertEquals(SubtitleTracker.Decision.REPEAT, tracker.evidence.decision)
    }

    @Test
    fun twoSpeakersOnScreenAreTrackedAsSeparateLines() {
        val tracker = CaptionStreamTracker()
        val both = text("Элли: Идём.\nДжоэл: Сейчас.")
        tracker.observe(both, 0)
        assertEquals(listOf("Элли", "Джоэл"), tracker.observe(both, 100).map { it.speaker })
    }

    @Test
    fun uncertainReadingNeedsTwoIdenticalReads() {
        val tracker = CaptionStreamTracker()
        tracker.observe(Observation.Uncertain("Элли: Держись рядом", 60), 0)
        // рядсм differs from рядом, so this read starts over instead of confirming; the next
        // identical рядсм read confirms it.
        assertTrue(tracker.observe(Observation.Uncertain("Элли: Держись рядсм", 60), 100).isEmpty())
        assertEquals(1, tracker.observe(Observation.Uncertain("Элли: Держись рядсм", 60), 200).size)
    }

    @Test
    fun emptyFrameClearsTheShownLineAndArchiveMatchConfirmsAtOnce() {
        val tracker = CaptionStreamTracker()
        val line = text("Элли: Держись рядом")
        tracker.observe(line, 0)
        tracker.observe(line, 100)
        tracker.observe(Observation.Empty, 200)
        assertEquals(SubtitleTracker.Decision.EMPTY, tracker.evidence.decision)
        assertNull(tracker.visibleDialogue)
        // The lambda plays the archive lookup; because it matches, the line confirms on its first
        // read after the empty frame.
        val archived = tracker.observe(line, 300) { it.copy(archiveId = "a1") }
        assertEquals("a1", archived.single().archiveId)
    }

    @Test
    fun unlabelledTextAndDirectionsOnlyAreNoDialogue() {
        assertNull(DialogueParser.parse("(вздыхает)"))
        assertNull(DialogueParser.speakerName("держись рядом"))
        // Text split over two lines is joined with a space.
        assertEquals("Держись рядом", DialogueParser.parse("Держись\nрядом")!!.text)
    }
}
