/*
 * Holds timing figures for one neural speech render and formats them as a Russian status line.
 */
package ru.synelia.speech

import java.util.Locale

data class NeuralMetrics(
    val firstAudioMs: Long,
    val generationMs: Long,
    val audioSamples: Int,
    val handoffMs: Long? = null
) {
    // Generation time relative to the audio duration at 44.1 kHz
    val rtf: Double get() = generationMs / (audioSamples * 1000.0 / 44_100)
    /**
     * A present handoffMs switches to the transition wording; for example, 1000 ms spent on 88200
     * samples gives an rtf of 0,50.
     */
    fun label(): String = handoffMs?.let {
        "Переход плеера: $it мс · расчёт: ${String.format(Locale("ru"), "%.2f", rtf)}×"
    } ?: "Запуск плеера: $firstAudioMs мс · расчёт: ${String.format(Locale("ru"), "%.2f", rtf)}× длительности речи"
}
