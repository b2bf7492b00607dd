/*
 * Describes a named voice built on a base voice, with pitch, speed and volume factors.
 */
package ru.synelia.data

import android.speech.tts.Voice

data class VoiceVariant(
    val id: String = "",
    val title: String,
    val base: String,
    val pitch: Float = 1f,
    val speed: Float = 1f,
    val volume: Float = 1f
) {
    val voiceId get() = "synelia-variant:$id"

    /**
     * Copies the base voice's attributes except the network flag, which is always false.
     */
    fun voice(baseVoice: Voice) = Voice(
        voiceId,
        baseVoice.locale,
        baseVoice.quality,
        baseVoice.latency,
        false,
        baseVoice.features
    )
}
