/*
 * Keeps the last observed line process-wide and builds a Russian hint naming the predicted next
 * line.
 */
package ru.synelia.speech

object ProfessionalPreview {
    data class Observation(val game: String, val line: String, val next: ArchiveLine?)

    @Volatile var last: Observation? = null

    fun prediction(game: String): String? {
        // Gives null when the stored observation belongs to another game or has no next line.
        val current = last?.takeIf { it.game == game } ?: return null
        val next = current.next ?: return null
        val speaker = next.speaker?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
        return "Вероятно далее$speaker\n${next.caption}"
    }
}
