/*
 * Stores each game's named characters as one JSON array string in shared preferences and rebuilds
 * them from it on every call. all() parses that array; every change loads the list with all(),
 * edits it, and hands the whole list to write(), which rewrites the entry. roster() merges the
 * saved roles with a gallery of built-in characters, and find() searches the saved roles first and
 * then that roster. There is no cache, so each public call reads the stored string again.
 */
package ru.synelia.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.synelia.core.CharacterProfile
import ru.synelia.core.NeuralVoices
import ru.synelia.core.VoiceRole
import java.util.UUID

/** Per-game list of named characters: voice, aliases, portrait. */
class CharacterProfiles(
    private val context: Context,
    val gameId: String = GameProfiles(context).current().id
) {
    private val prefs = context.getSharedPreferences("synelia", Context.MODE_PRIVATE)
    /**
     * The game id is part of the key, so each game keeps its own separate list under the same
     * preferences file.
     */
    private val key = "${gameId}_characters_v1"

    /**
     * Any malformed entry throws JSONException, which makes the whole result empty rather than
     * skipping just that entry.
     */
    fun all(): List<CharacterProfile> = try {
        val array = JSONArray(prefs.getString(key, "[]"))
        buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val androidJson = item.optJSONObject("androidVoices") ?: JSONObject()
                add(
                    CharacterProfile(
                        id = item.getString("id"),
                        name = item.getString("name"),
                        aliases = item.optString("aliases"),
                        role = if (item.optString("role") == VoiceRole.MALE.name) VoiceRole.MALE else VoiceRole.FEMALE,
                        neuralVoice = item.takeIf { it.has("neuralVoice") }?.getInt("neuralVoice")
                            ?.takeIf { it in NeuralVoices.ids },
                        androidVoices = androidJson.keys().asSequence().associateWith { androidJson.getString(it) },
                        portrait = item.optString("portrait", "neutral"),
                        photo = item.optString("photo").ifBlank { null },
                        catalogId = item.optString("catalogId").ifBlank { null },
                        automatic = item.optBoolean("automatic", false)
                    )
                )
            }
        }.filter { it.id.isNotBlank() && it.name.isNotBlank() }
    } catch (e: JSONException) {
        emptyList()
    }

    /**
     * Saved roles win; the roster is only searched when no saved role matches, and it calls all()
     * again.
     */
    fun find(speaker: String?): CharacterProfile? = all().firstOrNull { it.matches(speaker) }
        ?: roster().firstOrNull { it.matches(speaker) }

    /** Gallery characters, each replaced by a matching saved role, followed by the remaining saved roles. */
    fun roster(): List<CharacterProfile> {
        val saved = all()
        val gallery = if (GameProfiles(context).all()
                .firstOrNull { it.id == gameId }?.catalogId == "gta6"
        ) {
            // Both built-in names lists can be overridden per game through their own preference
            // keys.
            listOf(
                CharacterProfile(
                    "builtin:female", "Люсия",
                    prefs.getString("${gameId}_female_names", "Люсия, Лусия").orEmpty(),
                    VoiceRole.FEMALE, portrait = "catalog:gta6-69366", catalogId = "gta6-69366"
                ),
                CharacterProfile(
                    "builtin:male", "Джейсон",
                    prefs.getString("${gameId}_male_names", "Джейсон").orEmpty(),
                    VoiceRole.MALE, portrait = "catalog:gta6-69447", catalogId = "gta6-69447"
                )
            )
        } else {
            CharacterCatalog(context, gameId).featured().map {
                it.profile().copy(id = "builtin:${it.id}")
            }
        }
        // One square per recognisable person; a saved role takes the place of the gallery entry it matches.
        val seen = mutableSetOf<String>()
        return gallery.mapNotNull { item ->
            val existing = saved.firstOrNull { saved ->
                saved.catalogId == item.catalogId || item.names.intersect(saved.names).isNotEmpty()
            }
            // If one saved role matches two gallery entries, only the first is replaced and the
            // second is dropped, because seen.add returns false the second time.
            if (existing == null) item else existing.takeIf { seen.add(it.id) }
        } + saved.filter { it.id !in seen }
    }

    fun save(character: CharacterProfile): CharacterProfile {
        // Validation runs before any read, so invalid input throws IllegalArgumentException and
        // nothing is written.
        require(character.name.trim().length in 1..80) { "Введите имя длиной до 80 символов" }
        require(character.aliases.length <= 500) { "Список имён слишком длинный" }
        require(character.neuralVoice == null || character.neuralVoice in NeuralVoices.ids) { "Недоступный голос" }
        val clean = character.copy(
            id = character.id.ifBlank { UUID.randomUUID().toString() },
            name = character.name.trim()
        )
        require(clean.names.isNotEmpty()) { "В имени должны быть буквы или цифры" }
        val current = all().filterNot { it.id == clean.id }
        // Name clashes are checked only against other roles, since the role being edited was
        // filtered out of current.
        current.firstOrNull { it.names.intersect(clean.names).isNotEmpty() }?.let {
            throw IllegalArgumentException("Это имя уже назначено персонажу «${it.name}»")
        }
        // The edited role is removed and appended again, so saving moves it to the end of the
        // stored order.
        write(current + clean)
        return clean
    }

    fun remove(id: String) {
        write(all().filterNot { it.id == id })
    }

    /** Adds automatic roles for cast members that are not bound yet, without replacing any user choice. */
    fun addAutomatic(cast: List<CharacterProfile>, assign: (CharacterProfile) -> CharacterProfile): Int {
        val current = all().toMutableList()
        val original = current.size
        cast.forEach { candidate ->
            if (current.any { saved ->
                    (saved.catalogId != null && saved.catalogId == candidate.catalogId) ||
                        saved.names.intersect(candidate.names).isNotEmpty()
                }) return@forEach
            // The match test uses the candidate before assign runs. Whatever assign returns gets a
            // fresh id and the automatic flag.
            current += assign(candidate).copy(id = UUID.randomUUID().toString(), automatic = true)
        }
        // With three saved roles and two new candidates, five are written and 2 is returned;
        // nothing is written when the count is 0.
        if (current.size > original) write(current)
        return current.size - original
    }

    /** Removes only automatic roles and returns how many were removed. */
    fun removeAutomatic(): Int {
        val current = all()
        val kept = current.filterNot { it.automatic }
        if (kept.size != current.size) write(kept)
        return current.size - kept.size
    }

    /** Replaces one Android voice id with another for every role that uses it. */
    fun replaceAndroidVoice(engine: String, from: String, to: String) {
        val current = all()
        // Returns without writing when no role uses the old voice for this engine.
        if (current.none { it.androidVoices[engine] == from }) return
        write(current.map { character ->
            if (character.androidVoices[engine] != from) character
            else character.copy(androidVoices = character.androidVoices + (engine to to))
        })
    }

    private fun write(characters: List<CharacterProfile>) {
        val array = JSONArray()
        characters.forEach { character ->
            array.put(
                JSONObject()
                    .put("id", character.id)
                    .put("name", character.name)
                    .put("aliases", character.aliases)
                    .put("role", character.role.name)
                    .put("androidVoices", JSONObject(character.androidVoices))
                    .apply {
                        // Null photo, catalogId and neuralVoice, and a false automatic flag, are
                        // left out; all() reads those missing keys back as the same defaults.
                        character.neuralVoice?.let { put("neuralVoice", it) }
                        put("portrait", character.portrait)
                        character.photo?.let { put("photo", it) }
                        character.catalogId?.let { put("catalogId", it) }
                        if (character.automatic) put("automatic", true)
                    }
            )
        }
        // apply() updates the in-memory preferences at once and saves to disk in the background.
        prefs.edit().putString(key, array.toString()).apply()
    }
}
