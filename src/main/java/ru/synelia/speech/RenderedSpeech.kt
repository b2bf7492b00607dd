/*
 * Carries synthesized PCM samples with their speech sample count, sample rate, generation time and
 * worker.
 */
package ru.synelia.speech

data class RenderedSpeech(
    val pcm: ShortArray,
    val speechSamples: Int,
    val sampleRate: Int,
    val generationMs: Long,
    val worker: Int = 1
)
