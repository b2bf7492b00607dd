/*
 * One piece of a line to speak: text, or the beep that stands for a censored word.
 */
package ru.synelia.core

sealed interface SpeechPart {
    data class Text(val value: String) : SpeechPart
    data object Beep : SpeechPart
}
