/*
 * Assigns voice ids to roles while balancing use: a per-id count seeded from earlier ids is read
 * and raised by each choose call, so results depend on call order.
 */
package ru.synelia.core

class AutomaticVoices(private val candidates: List<Candidate>, used: Collection<String> = emptyList()) {
    data class Candidate(val id: String, val role: VoiceRole? = null, val liked: Boolean = false)
    /**
     * Duplicates in used add up, so an id listed twice starts at 2.
     */
    private val uses = used.groupingBy { it }.eachCount().toMutableMap()

    // Picks the least used voice for the role, preferring liked voices, then the lowest id.
    fun choose(role: VoiceRole): String {
        require(candidates.isNotEmpty())
        // Candidates with no role fit any role; if none fit, all candidates compete instead of
        // failing.
        val suitable = candidates.filter { it.role == null || it.role == role }
            .ifEmpty { candidates }
        // With counts a=1 and b=0, b wins; on equal counts a liked voice beats an unliked one.
        val selected = suitable.minWith(compareBy<Candidate> { uses[it.id] ?: 0 }.thenByDescending { it.liked }.thenBy { it.id }).id
        uses[selected] = (uses[selected] ?: 0) + 1
        return selected
    }

    companion object {
        // Guesses the role from the words of a voice id; supertonic voices below 5 are female.
        fun knownRole(id: String): VoiceRole? {
            // Non-alphanumerics become spaces, so "Kseniya_v2" gives the words kseniya and v2.
            val words = id.lowercase().replace(Regex("[^a-z0-9]+"), " ").split(' ').toSet()
            // Checked before male, so an id containing both words is female.
            if ("female" in words || words.any { it in setOf("xenia","kseniya","baya","aigul","albina","alfia","alfia2","ekaterina","karina","nurgul","oksana","ramilia","saida","vika","zara","zhadyra","zhazira","zinaida") }) return VoiceRole.FEMALE
            if ("male" in words || words.any { it in setOf("aidar","eugene","alexandr","bogdan","dmitriy","eduard","igor","marat","roman","safarhuja") }) return VoiceRole.MALE
            // The prefix test is case-sensitive; "supertonic-3" is female, "supertonic-7" male,
            // and a non-numeric suffix yields null.
            if (id.startsWith("supertonic-")) id.removePrefix("supertonic-").toIntOrNull()?.let { return if (it < 5) VoiceRole.FEMALE else VoiceRole.MALE }
            return null
        }
    }
}
