/*
 * An immutable speech-synthesis event with timing, prosody and duration.
 */
package ru.synelia.speech

data class NeuralEvent(
    val id: Long,
    val kind: NeuralEventKind,
    val text: String,
    val atMs: Long,
    val speed: Float = 1f,
    val pitch: Float = 1f,
    val durationMs: Long = 0
)
