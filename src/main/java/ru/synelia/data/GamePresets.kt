/*
 * Describes the extra built-in games and maps free-form titles to their preset ids.
 */
package ru.synelia.data

/** Built-in game presets and title recognition. */
object GamePresets {
    val ids = setOf("gta6", "gta5", "rdr2")

    /**
     * Holds profiles for gta5 and rdr2 only; gta6 appears in ids and identify but not here.
     */
    val additions = listOf(
        GameProfile(
            "gta5",
            "GTA V",
            "preset:gta5",
            "Лос-Сантос: Майкл, Франклин и Тревор.",
            catalogId = "gta5"
        ),
        GameProfile(
            "rdr2",
            "Red Dead Redemption 2",
            "preset:rdr2",
            "История Артура Моргана и банды ван дер Линде.",
            catalogId = "rdr2"
        )
    )

    /** Maps a game title to a preset id, ignoring case and any non-alphanumeric characters. */
    fun identify(title: String): String? = when (title.lowercase().filter { it.isLetterOrDigit() }) {
        "gta6", "gtavi", "grandtheftautovi", "grandtheftauto6" -> "gta6"
        "gta5", "gtav", "grandtheftauto5", "grandtheftautov" -> "gta5"
        "rdr2", "reddeadredemption2", "reddeadredemptionii" -> "rdr2"
        else -> null
    }
}
