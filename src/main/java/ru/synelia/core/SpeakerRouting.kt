/*
 * Maps a speaker name to a voice role using two alias sets, parsed from comma-, semicolon- or
 * newline-separated lists with each alias run through canonical.
 */
package ru.synelia.core

class SpeakerRouting(
    femaleNames: String = DEFAULT_FEMALE,
    maleNames: String = DEFAULT_MALE,
    val fallback: VoiceRole = VoiceRole.FEMALE
) {
    private val female = aliases(femaleNames)
    private val male = aliases(maleNames)

    companion object {
        const val DEFAULT_FEMALE = "Люсия, Лусия"
        const val DEFAULT_MALE = "Джейсон"
        fun aliases(names: String) = names.split(',', ';', '\n')
            .map(::canonical)
            .filter(String::isNotBlank)
            .toSet()
    }

    val conflicts: Set<String> get() = female intersect male

    /** Configured match, or null for an unassigned speaker. */
    fun mappedRole(speaker: String?): VoiceRole? {
        val normalized = canonical(speaker.orEmpty())
        // Female is checked first, so a name listed in both sets (see conflicts) resolves to
        // FEMALE. A speaker whose canonical form is blank never matches, because blank aliases are
        // dropped.
        return when (normalized) {
            in female -> VoiceRole.FEMALE
            in male -> VoiceRole.MALE
            else -> null
        }
    }

    /** Configured match, or [fallback] when the speaker has none. */
    fun role(speaker: String?): VoiceRole = mappedRole(speaker) ?: fallback
}
