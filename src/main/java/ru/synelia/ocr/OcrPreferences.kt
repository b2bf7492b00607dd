/*
 * Stores per-game OCR flags in the private "synelia" preferences, prefixing each key with the game
 * id read once at construction, so a game switch needs a new instance.
 */
package ru.synelia.ocr

import android.content.Context
import android.content.SharedPreferences
import ru.synelia.data.GameProfiles

/**
 * Scopes OCR decisions to the selected game.
 */
class OcrPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("synelia", Context.MODE_PRIVATE)
    private val game = GameProfiles(context).current().id

    /**
     * Defaults to false; writes are asynchronous through apply.
     */
    var adapted: Boolean
        get() = prefs.getBoolean("${game}_adapted_ocr_v1", false)
        set(value) = prefs.edit().putBoolean("${game}_adapted_ocr_v1", value).apply()

    /**
     * Whether pink objective text is ignored; on by default only for gta6.
     */
    var ignorePinkObjectives: Boolean
        get() = prefs.getBoolean(
            "${game}_ignore_pink_objectives",
            game == "gta6"
        )
        set(value) = prefs.edit()
            .putBoolean("${game}_ignore_pink_objectives", value)
            .apply()
}
