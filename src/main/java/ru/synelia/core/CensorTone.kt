/*
 * Generates a short 16-bit mono sine beep at 650 Hz for a given sample rate.
 */
package ru.synelia.core

import kotlin.math.roundToInt

object CensorTone {
    const val DURATION_MS = 160
    /**
     * Fraction of Short.MAX_VALUE, so samples peak near 2949.
     */
    const val PEAK = 0.09

    fun pcm(sampleRate: Int): ShortArray {
        // At 44100 Hz this gives 7056 samples, with 882-sample fades at each end.
        val samples = sampleRate * DURATION_MS / 1_000
        // Raised-cosine 20 ms fade-in and fade-out at the segment edges.
        val fade = sampleRate * 20 / 1_000
        val frequency = 650.0
        return ShortArray(samples) { index ->
            val edge = minOf(index, samples - 1 - index)
            val envelope = if (edge < fade) {
                0.5 - 0.5 * kotlin.math.cos(Math.PI * edge / fade)
            } else 1.0
            (kotlin.math.sin(2 * Math.PI * frequency * index / sampleRate) *
                PEAK * Short.MAX_VALUE * envelope)
                .roundToInt().toShort()
        }
    }
}
