/*
 * Declares the three operations a speech backend exposes: speak a dialogue, stop, and close.
 */
package ru.synelia.speech

import ru.synelia.core.Dialogue

interface SpeechOutput {
    fun speak(dialogue: Dialogue)

    fun stop()

    fun close()
}
