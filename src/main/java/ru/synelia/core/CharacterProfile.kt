/*
 * Holds one character's voice and portrait settings, and decides whether a dialogue speaker label
 * belongs to this character by comparing the label's canonical form with the character's name set.
 */
package ru.synelia.core

data class CharacterProfile(
    val id: String,
    val name: String,
    val aliases: String = "",
    val role: VoiceRole = VoiceRole.FEMALE,
    val neuralVoice: Int? = null,
    val androidVoices: Map<String, String> = emptyMap(),
    val portrait: String = "neutral",
    val photo: String? = null,
    val catalogId: String? = null,
    val automatic: Boolean = false
) {
    /**
     * Rebuilt on every access from the name plus the comma-joined aliases; nothing is cached.
     */
    val names: Set<String>
        get() = SpeakerRouting.aliases("$name,$aliases")

    fun matches(speaker: String?): Boolean {
        // A null speaker becomes empty, so null or punctuation-only speakers never match.
        val value = speaker?.let { canonical(it) }.orEmpty()
        return value.isNotBlank() && value in names
    }
}
