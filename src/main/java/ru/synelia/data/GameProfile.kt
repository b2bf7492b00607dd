/*
 * Holds one game's id and title, with a default cover, empty description and optional ids.
 */
package ru.synelia.data

data class GameProfile(
    val id: String,
    val title: String,
    val cover: String = "custom",
    val description: String = "",
    val catalogId: String? = null,
    val communityId: String? = null,
    val sourceId: String? = null,
)
