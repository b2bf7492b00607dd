/*
 * Represents one recognized dialogue line with optional timing metadata, and derives a dedup key
 * and the text to speak from it.
 */
package ru.synelia.core

data class Dialogue(
    val displayText: String,
    val speaker: String?,
    val text: String,
    val traceId: Long? = null,
    val ocrMs: Long? = null,
    val confirmationMs: Long? = null,
    val ocrConfidence: Int? = null,
    val gameId: String = "",
    val archiveId: String? = null
) {
    val key: String
        get() = canonical(speaker?.let { "$it: $text" } ?: text)

    fun spokenText(skipSpeaker: Boolean): String =
        if (skipSpeaker) text else DialogueParser.withoutDirections(displayText)
}

/**
 * Lowercases, folds ё to е before filtering so it survives, turns each run of characters outside
 * а-я, a-z and digits into one space, then trims.
 */
fun canonical(text: String): String =
    text.lowercase().replace('ё', 'е')
        .replace(Regex("[^а-яa-z0-9]+"), " ").trim()

@JvmName("canonicalOf")
fun String.canonical(): String = canonical(this)
