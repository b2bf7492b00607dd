/*
 * Immutable value linking two strings with an integer count, compared by value.
 */
package ru.synelia.speech

data class ArchiveEdge(
    val from: String,
    val to: String,
    val observations: Int,
)
