/*
 * Keeps per-engine sets of liked and hidden voice ids in shared preferences. Each toggle flips one
 * id's membership and writes the whole set back.
 */
package ru.synelia.data

import android.content.Context

class VoiceCollection(context: Context, engine: String) {
    private val prefs = context.getSharedPreferences("synelia", Context.MODE_PRIVATE)
    private val prefix = "voice_browser_v1_${engine}_"

    val liked: Set<String> get() = prefs.getStringSet(prefix + "liked", emptySet()).orEmpty().toSet()
    val hidden: Set<String> get() = prefs.getStringSet(prefix + "hidden", emptySet()).orEmpty().toSet()

    fun toggleLike(id: String) = toggle("liked", id)
    fun toggleHidden(id: String) = toggle("hidden", id)

    private fun toggle(kind: String, id: String) {
        // Copies into a new mutable set because the set returned by getStringSet must not be
        // changed in place.
        val set = prefs.getStringSet(prefix + kind, emptySet()).orEmpty().toMutableSet()
        // add returns false when the id is present, so a second toggle removes it.
        if (!set.add(id)) set.remove(id)
        prefs.edit().putStringSet(prefix + kind, set).apply()
    }
}
