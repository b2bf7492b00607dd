/*
 * Immutable record of five string fields, with value-based equality and copying.
 */
package ru.synelia.speech

data class ArchiveLine(
    val id: String,
    val text: String,
    val caption: String,
    val speaker: String,
    val sha256: String,
)
