/*
 * Stores each engine's voice variants as one JSON array in shared preferences. all() parses and
 * sanitizes the list, save() validates and upserts by id, and every write replaces the whole
 * array. delete() first points character profiles and stored gender voice settings that used the
 * variant back to its base voice. It then removes the variant and clears its liked and hidden
 * marks.
 */
package ru.synelia.data

import android.content.Context

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class VoiceVariants(private val context: Context, val engine: String) {
    private val prefs = context.getSharedPreferences("synelia", Context.MODE_PRIVATE)
    private val key = "voice_variants_v1_$engine"

    /**
     * Any parse failure yields an empty list. Out-of-range numbers are clamped, so a stored pitch
     * of 2.0 becomes 1.4. Entries with a blank id or title, or with a variant as base, are
     * dropped.
     */
    fun all(): List<VoiceVariant> = runCatching {
        val array = JSONArray(prefs.getString(key, "[]"))
        (0 until array.length()).map { index ->
            array.getJSONObject(index).let {
                VoiceVariant(
                    it.getString("id"),
                    it.getString("title"),
                    it.getString("base"),
                    it.optDouble("pitch", 1.0).toFloat().coerceIn(0.7f, 1.4f),
                    it.optDouble("speed", 1.0).toFloat().coerceIn(0.7f, 1.4f),
                    it.optDouble("volume", 1.0).toFloat().coerceIn(0.2f, 1f)
                )
            }
        }.filter { it.id.isNotBlank() && it.title.isNotBlank() && !isVariant(it.base) }
    }.getOrDefault(emptyList())

    /**
     * Matches on the prefixed voiceId, not on the raw id.
     */
    fun find(id: String?) = all().find { it.voiceId == id }

    fun save(value: VoiceVariant): VoiceVariant {
        require(value.title.trim().length in 1..40) { "Название: от 1 до 40 символов" }
        // The base must be a real voice and not another variant, so variants never chain.
        require(value.base.isNotBlank() && !isVariant(value.base))
        require(value.pitch in 0.7f..1.4f && value.speed in 0.7f..1.4f && value.volume in 0.2f..1f)
        // A blank id gets a fresh UUID and creates a new entry. A known id moves its replaced
        // entry to the end of the list.
        val saved = value.copy(id = value.id.ifBlank { UUID.randomUUID().toString() }, title = value.title.trim())
        write(all().filterNot { it.id == saved.id } + saved)
        return saved
    }

    fun delete(id: String) {
        val removed = all().find { it.id == id } ?: return
        GameProfiles(context).all().forEach { profile ->
            CharacterProfiles(context, profile.id).replaceAndroidVoice(engine, removed.voiceId, removed.base)
        }
        val editor = prefs.edit()
        prefs.all.forEach { (storeKey, value) ->
            if (value == removed.voiceId && listOf("FEMALE", "MALE", "NEUTRAL").any { storeKey.endsWith("${engine}_voice_$it") }) {
                editor.putString(storeKey, removed.base)
            }
        }
        editor.apply()
        // The list is written only after profiles and settings have been redirected.
        write(all().filterNot { it.id == id })
        // Each toggle runs only when the id is present, so it always removes the id.
        VoiceCollection(context, engine).run {
            if (removed.voiceId in liked) toggleLike(removed.voiceId)
            if (removed.voiceId in hidden) toggleHidden(removed.voiceId)
        }
    }

    private fun write(values: List<VoiceVariant>) {
        val array = JSONArray()
        values.forEach {
            array.put(JSONObject().put("id", it.id).put("title", it.title).put("base", it.base)
                .put("pitch", it.pitch).put("speed", it.speed).put("volume", it.volume))
        }
        prefs.edit().putString(key, array.toString()).apply()
    }

    companion object {
        fun isVariant(id: String) = id.startsWith("synelia-variant:")
    }
}
