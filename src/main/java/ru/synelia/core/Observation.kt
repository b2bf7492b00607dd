package ru.synelia.core

sealed interface Observation {
    data object Empty : Observation
    data class Text(
        val dialogue: Dialogue,
        val confidence: Int = 0,
        val blocks: List<Dialogue> = listOf(dialogue),
    ) : Observation

    data class Uncertain(val text: String = "", val confidence: Int = 0) : Observation
}
