/*
 * Loads character rosters from JSON assets and caches the parsed lists per catalog and the decoded
 * portraits per entry id, in caches shared by all instances. all and featured use the catalog of
 * the game profile, while find takes the catalog from the id prefix, so it can reach any preset's
 * roster. show looks up an entry through find, then puts its portrait into an ImageView.
 */
package ru.synelia.data

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import android.widget.ImageView
import org.json.JSONArray
import ru.synelia.core.CharacterProfile
import ru.synelia.core.VoiceRole

/** Character catalog bundled as assets, one roster file per game catalog. */
class CharacterCatalog(
    private val context: Context,
    private val gameId: String = GameProfiles(context).current().id,
) {
    /**
     * Looked up again on every access; when no profile matches gameId it is null and all returns
     * an empty list.
     */
    private val catalogId: String?
        get() = GameProfiles(context).all().firstOrNull { it.id == gameId }?.catalogId

    data class Entry(
        val id: String,
        val name: String,
        val aliases: String,
        val role: VoiceRole,
        val image: String,
        val source: String,
        val featured: Boolean = false,
    ) {
        /**
         * The profile's own id stays empty; the entry is linked only through catalogRef and
         * catalogId.
         */
        fun profile() = CharacterProfile(
            id = "",
            name = name,
            aliases = aliases,
            role = role,
            portrait = "catalog:$id",
            catalogId = id,
        )
    }

    fun all(): List<Entry> = catalogId?.let(::load) ?: emptyList()

    /** Entries of the current catalog marked as featured. */
    fun featured(): List<Entry> = all().filter { it.featured }

    /**
     * Locking on the class gives one parse per catalog across instances, and a cached roster
     * returns early. A missing asset or required field throws instead of returning a partial list.
     */
    private fun load(catalog: String): List<Entry> = synchronized(CharacterCatalog::class.java) {
        entries[catalog]?.let { return it }
        val json = context.assets.open("characters/$catalog.json")
            .bufferedReader().use { it.readText() }
        val array = JSONArray(json)
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val aliases = item.getJSONArray("aliases")
            // Any role other than exactly MALE becomes FEMALE, and aliases are joined with a comma
            // and a space.
            Entry(
                id = item.getString("id"),
                name = item.getString("name"),
                aliases = (0 until aliases.length()).joinToString(", ") { aliases.getString(it) },
                role = if (item.getString("role") == "MALE") VoiceRole.MALE else VoiceRole.FEMALE,
                image = item.getString("image"),
                source = item.getString("source"),
                // Without the field, the two GTA 6 ids default to featured.
                featured = item.optBoolean("featured", item.getString("id") in setOf("gta6-69366", "gta6-69447")),
            )
        }.also { entries[catalog] = it }
    }

    /**
     * gta6-69366 yields catalog gta6; an id whose prefix is not in GamePresets.ids returns null
     * without loading anything.
     */
    fun find(id: String?): Entry? {
        if (id == null) return null
        // Ids are prefixed with their catalog; that roster is loaded on demand.
        val catalog = id.substringBefore('-').takeIf { it in GamePresets.ids } ?: return null
        return load(catalog).firstOrNull { it.id == id }
    }

    fun show(image: ImageView, id: String?): Boolean {
        val entry = find(id) ?: return false
        if (entry.image.isBlank()) return false
        // When the decode gives null, nothing is cached and show returns false.
        val portrait = portraits.get(entry.id) ?: context.assets.open(entry.image).use {
            android.graphics.BitmapFactory.decodeStream(it)
        }?.also { portraits.put(entry.id, it) } ?: return false
        image.setImageBitmap(portrait)
        return true
    }

    companion object {
        /** Loaded rosters by catalog, shared by all instances. */
        private val entries = mutableMapOf<String, List<Entry>>()

        /** Decoded portraits, bounded by their size in KB rather than by entry count. */
        private val portraits = object : LruCache<String, Bitmap>(4096) {
            // A 1000-byte bitmap counts as 1, so the 4096 capacity is roughly 4 MB of pixels.
            override fun sizeOf(key: String, value: Bitmap): Int =
                // Size in KB, at least 1.
                (value.byteCount / 1024).coerceAtLeast(1)
        }
    }
}
