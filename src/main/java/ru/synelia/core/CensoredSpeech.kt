/*
 * Censoring result: ordered speech parts, match count and the mode applied.
 */
package ru.synelia.core

data class CensoredSpeech(
    val parts: List<SpeechPart>,
    val matches: Int = 0,
    val mode: CensorMode = CensorMode.OFF
) {
    /**
     * Text parts keep their value; any other part shows as "[пик]".
     */
    val displayText: String get() = parts.joinToString(" ") {
        if (it is SpeechPart.Text) it.value else "[пик]"
    }
    val empty: Boolean get() = parts.isEmpty()
}
