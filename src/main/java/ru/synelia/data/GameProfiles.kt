/*
 * Keeps the user's game profiles in SharedPreferences. Saved games are one JSON array under a
 * single key. The built-in "gta6" profile lives in its own per-field keys, and GamePresets
 * additions are merged in on every read. Each mutating method rebuilds the full list with all(),
 * changes it, and writes it back through save() and encode(). A string set of deleted preset ids
 * hides the seed profile and the additions, and "selected_game" holds the current choice. Covers
 * are strings: "coast", "custom", or values prefixed with "preset:", "catalog:" or "photo:".
 */
package ru.synelia.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/** Локальные игры пользователя. */
class GameProfiles(context: Context) {
  private val prefs = context.getSharedPreferences("synelia", Context.MODE_PRIVATE)

  /**
   * Builds the visible list from scratch on each call, so every other method works on fresh data
   * rather than a cached copy.
   */
  fun all(): List<GameProfile> {
    val saved = try {
      // One JSONException anywhere, such as a missing "id", discards every saved entry. Optional
      // fields that fail their checks become null instead of failing.
      val array = JSONArray(prefs.getString("game_profiles_v1", "[]") ?: "[]")
      (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        GameProfile(
          item.getString("id"),
          item.getString("title"),
          item.optString("cover", "custom"),
          item.optString("description"),
          item.optString("catalogId").takeIf { it in GamePresets.ids },
          item.optString("communityId").takeIf { it.isNotBlank() },
          item.optString("sourceId").takeIf { it matches Regex("Q[1-9][0-9]{0,11}") }
        )
      }.filter { it.id.isNotBlank() && it.title.isNotBlank() }
    } catch (e: JSONException) {
      emptyList()
    }
    val hiddenPresets = prefs.getStringSet("deleted_game_presets", emptySet()).orEmpty()
    // The seed profile is rebuilt from its own keys unless "gta6" has been hidden. A blank stored
    // title falls back to "GTA VI".
    val seedPreset = if ("gta6" in hiddenPresets) emptyList() else listOf(GameProfile(
      "gta6",
      prefs.getString("gta6_title", "GTA VI").orEmpty().ifBlank { "GTA VI" },
      prefs.getString("gta6_cover", "coast") ?: "coast",
      prefs.getString("gta6_description", "").orEmpty(),
      "gta6",
      null,
      null
    ))
    // Миграция старых пресетов: сохраняем выбор обложки и описание, только
    // добавляем строгую привязку. Пользовательские обложки остаются неизменными.
    val migratedSaved = saved
      .filter { it.id != "gta6" }
      .distinctBy { it.id }
      .map { profile ->
        val catalogId = profile.catalogId ?: GamePresets.identify(profile.title)
        profile.copy(
          catalogId = catalogId,
          cover = if (profile.cover == "custom" && catalogId in setOf("gta5", "rdr2")) {
            "preset:$catalogId"
          } else {
            profile.cover
          }
        )
      }
    // The result is ordered seed, then saved games, then additions. An addition is skipped when
    // its catalogId is hidden or already used; for example, a saved profile identified as "gta5"
    // suppresses the "gta5" addition.
    return (seedPreset + migratedSaved) + GamePresets.additions.filter { preset ->
      preset.catalogId !in hiddenPresets &&
        (seedPreset + migratedSaved).none { a -> a.catalogId == preset.catalogId }
    }
  }

  fun current(): GameProfile {
    val games = all()
    // The selected id defaults to "gta6". An unknown or deleted id falls back to the first
    // profile, and first() throws when the list is empty.
    return games.firstOrNull { it.id == prefs.getString("selected_game", "gta6") } ?: games.first()
  }

  fun select(id: String) {
    // Throws IllegalArgumentException for an id that all() does not return.
    require(all().any { it.id == id })
    prefs.edit().putString("selected_game", id).apply()
  }

  /**
   * Returns the community id if set, otherwise the catalog id, otherwise null.
   */
  fun communityKey(game: GameProfile = current()): String? = game.communityId ?: game.catalogId

  fun linkCommunity(id: String, remote: String) {
    require(remote.matches(Regex("[a-zA-Z0-9-]{1,80}")))
    // Silently ignored for "gta6", because encode never stores that profile in the array.
    if (id == "gta6") return
    save(all().map { game -> if (game.id == id) game.copy(communityId = remote) else game })
  }

  fun addCommunity(id: String, title: String, remote: String, cover: String = "custom"): GameProfile {
    require(id.matches(Regex("[a-fA-F0-9-]{36}")))
    require(remote.matches(Regex("[a-zA-Z0-9-]{1,80}")))
    // Deduplicates by communityKey. A profile whose community or catalog id already equals remote
    // is returned unchanged, and nothing is saved.
    val existing = all().firstOrNull { communityKey(it) == remote }
    if (existing != null) return existing
    val normalizedTitle = title.trim().take(80).ifBlank { "Моя игра" }
    // Remote doubles as the catalog link only when it is a known preset id.
    val presetId = remote.takeIf { it in GamePresets.ids }
    val game = GameProfile(
      id = id,
      title = normalizedTitle,
      cover = cover,
      catalogId = presetId,
      communityId = remote
    )
    save(all() + game)
    return game
  }

  fun create(title: String, cover: String = "custom"): GameProfile {
    require(title.trim().isNotEmpty())
    val normalizedTitle = title.trim().take(80)
    // When the title identifies "gta5" or "rdr2", a "custom" cover becomes "preset:gta5" or
    // "preset:rdr2".
    val presetId = GamePresets.identify(normalizedTitle)
    val game = GameProfile(
      id = UUID.randomUUID().toString(),
      title = normalizedTitle,
      cover = if (cover == "custom" && presetId in setOf("gta5", "rdr2")) {
        "preset:$presetId"
      } else {
        cover
      },
      catalogId = presetId
    )
    save(all() + game)
    // Must come after save, since select requires the id to be present in all().
    select(game.id)
    return game
  }

  /** Открывает существующую игру или добавляет найденную в каталоге игру. */
  fun fromCatalog(item: JSONObject): GameProfile {
    val sourceId = item.getString("id")
    require(sourceId.matches(Regex("Q[1-9][0-9]{0,11}")))
    val title = item.getString("title")
    val catalogId = GamePresets.identify(title)
    // Matches on the catalog source id, or on the preset identified from the title when one
    // exists.
    val existing = all().firstOrNull {
      it.sourceId == sourceId ||
        (catalogId != null && it.catalogId == catalogId)
    }
    if (existing != null) {
      refreshCatalogCover(item)
      select(existing.id)
      // Re-read after the refresh, because refreshCatalogCover may have replaced the cover.
      return all().first { it.id == existing.id }
    }

    val game = GameProfile(
      id = UUID.randomUUID().toString(),
      title = title.take(80),
      cover = if (item.isNull("poster")) "custom" else "catalog:$sourceId",
      description = item.optString("description").take(2000),
      catalogId = catalogId,
      sourceId = sourceId
    )
    save(all() + game)
    select(game.id)
    return game
  }

  /** Дополняет уже сохранённую игру обложкой из каталога. */
  fun refreshCatalogCover(item: JSONObject): Boolean {
    val sourceId = item.optString("id")
    // Returns false without writing when the id fails the pattern or the poster is absent or null.
    if (!sourceId.matches(Regex("Q[1-9][0-9]{0,11}")) || item.isNull("poster") || !item.has("poster")) return false
    var changed = false
    val updated = all().map { game ->
      if (game.sourceId != sourceId || game.cover != "custom") {
        game
      } else {
        changed = true
        game.copy(cover = "catalog:$sourceId")
      }
    }
    if (changed) save(updated)
    return changed
  }

  fun update(id: String, title: String, description: String, cover: String) {
    val current = requireNotNull(all().firstOrNull { it.id == id })
    val cleanTitle = title.trim()
    require(cleanTitle.length in 1..80) { "Введите название длиной до 80 символов" }
    require(description.length <= 2000) { "Описание слишком длинное" }
    // The cover must be unchanged or have an accepted form, for example "photo:" plus a
    // 36-character hex-and-dash name ending in ".jpg", or "catalog:Q123".
    require(
      cover == current.cover ||
        cover in setOf("coast", "custom", "preset:gta5", "preset:rdr2") ||
        cover.matches(Regex("photo:[a-fA-F0-9-]{36}\\.jpg")) ||
        cover.matches(Regex("catalog:Q[1-9][0-9]{0,11}"))
    )
    // Written to the dedicated keys, because encode drops "gta6" from the array.
    if (id == "gta6") {
      prefs.edit()
        .putString("gta6_title", cleanTitle)
        .putString("gta6_description", description.trim())
        .putString("gta6_cover", cover)
        .apply()
      return
    }
    save(all().map { if (it.id == id) it.copy(title = cleanTitle, cover = cover, description = description.trim()) else it })
  }

  fun rename(id: String, title: String) {
    // An unknown id is ignored. A blank title becomes "Моя игра", and the existing description and
    // cover are kept.
    val current = all().firstOrNull { it.id == id } ?: return
    update(id, title.trim().take(80).ifBlank { "Моя игра" }, current.description, current.cover)
  }

  fun setCover(id: String, picture: String) {
    require(id in all().map { it.id })
    require(picture.matches(Regex("[a-fA-F0-9-]{36}\\.jpg")))
    if (id == "gta6") {
      // The seed profile's cover goes to its own key, matching how all() rebuilds it.
      prefs.edit().putString("gta6_cover", "photo:$picture").apply()
      return
    }
    save(all().map { if (it.id == id) it.copy(cover = "photo:$picture") else it })
  }

  /** Удаляет профиль и связанные с ним ключи настроек. */
  fun delete(id: String) {
    val allGames = all()
    val removed = requireNotNull(allGames.firstOrNull { it.id == id })
    // Refuses to remove the only remaining profile.
    require(allGames.size > 1) { "Оставьте хотя бы одну игру" }
    val updated = allGames.filterNot { it.id == id }
    val deleted = prefs.getStringSet("deleted_game_presets", emptySet()).orEmpty().toMutableSet()
    // The catalog id is marked deleted only when no remaining profile shares it, so the matching
    // addition does not reappear on the next all().
    if (removed.catalogId != null && updated.none { it.catalogId == removed.catalogId }) {
      deleted.add(removed.catalogId)
    }
    // Adds "gta6" to the hidden set so all() stops rebuilding the seed profile.
    if (id == "gta6") deleted.add("gta6")
    val editor = prefs.edit()
      .putString("game_profiles_v1", encode(updated))
      .putStringSet("deleted_game_presets", deleted)
    // Clears every key prefixed with the id and an underscore; for "gta6", that removes
    // gta6_title, gta6_description and gta6_cover.
    prefs.all.keys.filter { it.startsWith("${id}_") }.forEach { editor.remove(it) }
    // current() still reads the old state here, because the editor is not yet applied. A deleted
    // selection moves to the first remaining profile.
    if (current().id == id) editor.putString("selected_game", updated.first().id)
    editor.apply()
  }

  /**
   * Null optional ids are omitted, and all() reads them back as null through optString and its
   * filters.
   */
  private fun encode(games: List<GameProfile>): String {
    val array = JSONArray()
    // Стартовый пресет хранится в отдельных ключах, не дублируем его в списке.
    games.filter { it.id != "gta6" }.forEach { game ->
      array.put(
        JSONObject()
          .put("id", game.id)
          .put("title", game.title)
          .put("cover", game.cover)
          .put("description", game.description)
          .also { if (game.catalogId != null) it.put("catalogId", game.catalogId) }
          .also { if (game.communityId != null) it.put("communityId", game.communityId) }
          .also { if (game.sourceId != null) it.put("sourceId", game.sourceId) }
      )
    }
    return array.toString()
  }

  private fun save(games: List<GameProfile>) {
    // apply() updates the in-memory preferences at once, so the next all() call sees the new list.
    prefs.edit().putString("game_profiles_v1", encode(games)).apply()
  }
}
