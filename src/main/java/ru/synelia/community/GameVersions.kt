/*
 * Keeps named "versions" of a game's voice and character setup: each version is a JSON object with
 * a snapshot of game-specific keys from the "synelia" preferences, and all versions of one game are
 * stored as a JSON array in the "game_versions" preferences. To publish, draft builds a manifest
 * from the character roster and voice preferences, marking local photos with a "local-photo:"
 * prefix, and uploadDraft replaces those markers with asset ids returned by the API. To receive,
 * install checks the pack's checksum and schema, verifies that the local engine has the required
 * voices, downloads "asset:" images, saves voice variants and appends the result as a new version.
 * activate and install both call captureActive first, so the active version's current settings are
 * stored before anything is overwritten.
 */
package ru.synelia.community

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.speech.tts.TextToSpeech
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import ru.synelia.core.NeuralVoices
import ru.synelia.data.CharacterProfiles
import ru.synelia.data.GameProfiles
import ru.synelia.data.VoiceVariant
import ru.synelia.data.VoiceVariants
import ru.synelia.speech.RuVoiceEngine
import ru.synelia.speech.TinyEngine
import ru.synelia.speech.VoicePreferences
import ru.synelia.ui.LocalPictures

/**
 * gameId is read once, at construction, so an instance stays bound to that game even if the
 * current game changes later.
 */
class GameVersions(private val context: Context, val gameId: String = GameProfiles(context).current().id) {
    private val prefs = context.getSharedPreferences("synelia", Context.MODE_PRIVATE)
    private val versions = context.getSharedPreferences("game_versions", Context.MODE_PRIVATE)
    private val key = "versions_$gameId"

    /**
     * Any parse failure yields an empty list. The returned objects are freshly parsed on each
     * call, so edits to them persist only when passed to save.
     */
    fun all(): List<JSONObject> = runCatching {
        val array = JSONArray(versions.getString(key, "[]"))
        (0 until array.length()).map { array.getJSONObject(it) }
    }.getOrDefault(emptyList())

    /**
     * Defaults to "mine", the same id that captureActive creates when no stored version matches.
     */
    val activeId: String get() = versions.getString("active_$gameId", "mine").orEmpty()

    /**
     * Fails before any network call if the draft has no characters or voices, because draft runs
     * first.
     */
    fun export(api: CommunityApi, remoteGame: String): JSONObject {
        val draft = draft(remoteGame)
        return uploadDraft(draft, api)
    }

    fun draft(remoteGame: String): JSONObject {
        val preferences = VoicePreferences(context, gameId)
        val neural = preferences.neural
        val engine = preferences.enginePackage.ifBlank { "system" }
        val pool = VoiceVariants(context, engine)
        val voices = JSONArray()
        val map = linkedMapOf<String, String>()
        // Gives each distinct engine voice id a sequential local id and adds a voices entry only
        // the first time. For example, two characters sharing one voice both get "voice-1" and a
        // third, different voice gets "voice-2". A null or blank id yields null and adds nothing.
        fun voice(id: String?): String? {
            if (id.isNullOrBlank()) return null
            map[id]?.let { return it }
            val localId = "voice-${map.size + 1}"
            // When the pool has no variant, the title falls back to the raw id cut to 80
            // characters, the base to the id, and pitch, speed and volume to 1.
            val variant = pool.find(id.toString())
            // The neural flag takes precedence, so the RuVoice package check only matters when
            // neural speech is off.
            val engineId = if (neural) "supertonic" else if (engine == "ru.kost.ruvoice") "ruvoice" else "android"
            voices.put(JSONObject()
                .put("id", localId)
                .put("title", variant?.title ?: id.toString().take(80))
                .put("engine", engineId)
                .put("model", when (engineId) {
                    "android" -> engine
                    "supertonic" -> "supertonic3-bundled"
                    else -> "installed"
                })
                .put("base", variant?.base ?: id)
                .put("pitch", variant?.pitch ?: 1f)
                .put("speed", variant?.speed ?: 1f)
                .put("volume", variant?.volume ?: 1f))
            map[id] = localId
            return localId
        }
        val characters = JSONArray()
        var photos = 0
        for (profile in CharacterProfiles(context, gameId).roster()) {
            // The counter is increased for every profile, so the character ids run "character-1"
            // to "character-N" in roster order.
            photos++
            val voice = voice(if (neural) (profile.neuralVoice ?: preferences.neuralVoice(profile.role)).toString()
                else profile.androidVoices[engine] ?: preferences.voiceId(profile.role) ?: preferences.neutralVoiceId())
            // A photo whose file exists wins. Otherwise only catalog or built-in portraits are
            // kept, and anything else becomes "neutral".
            val portrait = profile.photo?.let(::uploadPhoto) ?: profile.portrait.takeIf {
                it.startsWith("catalog:") || it in setOf("neutral", "female", "male")
            } ?: "neutral"
            characters.put(JSONObject()
                .put("id", "character-$photos")
                .put("name", profile.name)
                .put("aliases", JSONArray(profile.aliases.split(',', ';', '\n').map(String::trim).filter(String::isNotEmpty)))
                .put("role", profile.role.name)
                .put("voice", voice ?: JSONObject.NULL)
                .put("portrait", portrait)
                .put("catalog_id", profile.catalogId ?: ""))
        }
        // The voice check comes after the neutral voice is registered, so a neutral voice alone is
        // enough to pass it.
        require(characters.length() > 0) { "Сначала добавьте персонажей и назначьте голоса" }
        val neutral = voice(if (neural) preferences.neutralNeuralVoice().toString() else preferences.neutralVoiceId())
        require(voices.length() > 0) { "Сначала назначьте голоса персонажам" }
        // first throws if gameId is not among the stored game profiles.
        val game = GameProfiles(context).all().first { it.id == gameId }
        val cover = if (!game.cover.startsWith("photo:")) null else uploadPhoto(game.cover.removePrefix("photo:"))
        return JSONObject()
            .put("schema_version", 1)
            .put("game_id", remoteGame)
            .put("voices", voices)
            .put("characters", characters)
            .put("neutral_voice", neutral ?: JSONObject.NULL)
            .put("cover", cover ?: "")
    }

    /**
     * Nothing is uploaded here. It only returns a marker when LocalPictures resolves a file, and
     * null otherwise.
     */
    private fun uploadPhoto(photo: String): String? = LocalPictures.file(context, photo)?.let { "local-photo:$photo" }

    fun uploadDraft(draft: JSONObject, api: CommunityApi): JSONObject {
        // The string round-trip makes a deep copy, so the caller's draft keeps its "local-photo:"
        // markers.
        val uploaded = JSONObject(draft.toString())
        // One cache serves both the portraits and the cover, so a photo used several times is sent
        // once per call.
        val cache = mutableMapOf<String, String>()
        val characters = uploaded.getJSONArray("characters")
        for (index in 0 until characters.length()) {
            val character = characters.getJSONObject(index)
            character.put("portrait", uploadDraftPhoto(cache, api, character.getString("portrait")))
        }
        // optString returns an empty string for a missing cover, and uploadDraftPhoto passes that
        // through unchanged.
        uploaded.put("cover", uploadDraftPhoto(cache, api, uploaded.optString("cover")))
        return uploaded
    }

    private fun uploadDraftPhoto(cache: MutableMap<String, String>, api: CommunityApi, photo: String): String {
        if (!photo.startsWith("local-photo:")) return photo
        cache[photo]?.let { return it }
        val file = LocalPictures.file(context, photo.removePrefix("local-photo:")) ?: error("Изображение черновика недоступно")
        val original = BitmapFactory.decodeFile(file.absolutePath) ?: error("Не удалось прочитать изображение черновика")
        // Only images whose longer side exceeds 768 are scaled, keeping the aspect ratio. For
        // example, 1536x1024 gives a scale of 0.5 and a result of 768x512.
        val bitmap = if (maxOf(original.width, original.height) > 768) {
            val scale = 768f / maxOf(original.width, original.height)
            Bitmap.createScaledBitmap(original, (original.width * scale).toInt(), (original.height * scale).toInt(), true)
        } else original
        try {
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
            // The JPEG bytes are sent as single-line Base64, and the response's "id" becomes the
            // portrait or cover value.
            val id = api.request("/assets", "POST", JSONObject().put("data", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))).getString("id")
            cache[photo] = id
            return id
        } finally {
            // The identity check avoids recycling the same bitmap twice when no scaling happened.
            // The finally block frees native memory even if the request throws.
            if (bitmap !== original) bitmap.recycle()
            original.recycle()
        }
    }

    /**
     * Captures the roster key plus game-prefixed keys containing "_voice_" or ending in the
     * name-list or fallback-role suffixes. Values other than String, Int or Boolean are skipped.
     */
    fun snapshot(): JSONObject {
        val settings = JSONObject()
        for ((name, value) in prefs.all) {
            if (name == "${gameId}_characters_v1" || name.startsWith("${gameId}_") && (name.contains("_voice_")
                    || name.endsWith("_female_names") || name.endsWith("_male_names") || name.endsWith("_fallback_role"))) {
                if (value is String || value is Int || value is Boolean) settings.put(name, value)
            }
        }
        // Guarantees the roster key exists, so activating this snapshot writes an explicit empty
        // roster.
        if (!settings.has("${gameId}_characters_v1")) settings.put("${gameId}_characters_v1", "[]")
        return JSONObject()
            .put("settings", settings)
            .put("neural", prefs.getBoolean("neural_speech", false))
            .put("engine", prefs.getString("voice_engine", "").orEmpty())
            .put("cover", GameProfiles(context).all().firstOrNull { it.id == gameId }?.cover ?: "custom")
    }

    /**
     * commit writes synchronously, so a later all() sees the new list.
     */
    private fun save(values: List<JSONObject>) {
        versions.edit().putString(key, JSONArray(values).toString()).commit()
    }

    /**
     * Updates the active version's snapshot in place. When no stored version matches activeId, it
     * appends a "mine" entry instead.
     */
    fun captureActive() {
        val values = all().toMutableList()
        val active = values.firstOrNull { it.optString("id") == activeId }
        if (active != null) active.put("snapshot", snapshot())
        else values.add(JSONObject().put("id", "mine").put("title", "Моя версия").put("snapshot", snapshot()))
        save(values)
    }

    fun install(pack: JSONObject, api: CommunityApi): JSONObject {
        val manifestText = pack.getString("manifest_json")
        // The hash covers the exact manifest text bytes, so the manifest is parsed only after they
        // match.
        require(CommunityApi.sha(manifestText.toByteArray()) == pack.getString("sha256")) { "Контрольная сумма версии не совпала" }
        val manifest = JSONObject(manifestText)
        require(manifest.getInt("schema_version") == 1) { "Нужна новая версия Титрика" }
        val voices = manifest.getJSONArray("voices")
        val localVoices = linkedMapOf<String, String>()
        val engines = mutableSetOf<String>()
        val androidEngines = mutableSetOf<String>()
        // Each engine name is recorded, and an unknown engine aborts the install.
        for (index in 0 until voices.length()) {
            val voice = voices.getJSONObject(index)
            engines += voice.getString("engine")
            when (voice.getString("engine")) {
                "android" -> androidEngines += voice.getString("model")
                "supertonic" -> Unit
                "ruvoice" -> androidEngines += "ru.kost.ruvoice"
                else -> error("Эта модель пока не поддерживается на телефоне")
            }
        }
        // A pack mixing, for example, "android" and "ruvoice" voices gives two engines and is
        // rejected.
        require(engines.size <= 1 && androidEngines.size <= 1) { "Эта версия требует несколько движков одновременно" }
        val supertonic = engines.singleOrNull() == "supertonic"
        require(!supertonic) {
            "Supertonic удалён из мобильной сборки. Выбери версию с голосами Android или RuVoice."
        }
        // With no Android package required, the system default engine is used.
        val localEngine = androidEngines.singleOrNull() ?: "system"
        if (!supertonic && voices.length() > 0) verifyVoices(localEngine,
            (0 until voices.length()).map { voices.getJSONObject(it).getString("base") })
        // Maps each "asset:" reference to its downloaded file name. It is shared with the cover,
        // so a repeated image is fetched once.
        val localPhotos = linkedMapOf<String, String>()
        val remoteCharacters = manifest.getJSONArray("characters")
        for (index in 0 until remoteCharacters.length()) {
            val remoteCharacter = remoteCharacters.getJSONObject(index)
            installPhoto(localPhotos, api, remoteCharacter.getString("portrait"))
        }
        val cover = installPhoto(localPhotos, api, manifest.optString("cover"))
        for (index in 0 until voices.length()) {
            val voice = voices.getJSONObject(index)
            val base = if (supertonic) voice.getString("base").also {
                    require(it.toIntOrNull()?.let { id -> id in NeuralVoices.ids } == true) { "Этот нейроголос ещё не установлен" }
                }
                else VoiceVariants(context, localEngine).save(VoiceVariant(
                    UUID.nameUUIDFromBytes("${pack.getString("id")}${pack.getInt("download_revision")}${voice.getString("id")}".toByteArray()).toString(),
                    voice.getString("title").take(40), voice.getString("base"), voice.optDouble("pitch", 1.0).toFloat(),
                    voice.optDouble("speed", 1.0).toFloat(), voice.optDouble("volume", 1.0).toFloat())).voiceId
            // Links manifest voice ids to local voice ids, so character and neutral references can
            // be resolved below.
            localVoices[voice.getString("id")] = base
        }
        val characters = JSONArray()
        for (index in 0 until remoteCharacters.length()) {
            val character = remoteCharacters.getJSONObject(index)
            val aliases = character.getJSONArray("aliases")
            // Each install creates new random character ids. Any role other than "MALE" becomes
            // "FEMALE". An "asset:" portrait becomes "neutral", with the downloaded file stored as
            // "photo" instead.
            characters.put(JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("name", character.getString("name"))
                .put("aliases", (0 until aliases.length()).joinToString(", ") { aliases.getString(it) })
                .put("role", if (character.optString("role") == "MALE") "MALE" else "FEMALE")
                .put("portrait", character.getString("portrait").let { if (it.startsWith("asset:")) "neutral" else it })
                .put("androidVoices", JSONObject())
                .put("automatic", false)
                .also { item -> localPhotos[character.getString("portrait")]?.let { item.put("photo", it) } }
                .also { item -> character.optString("catalog_id").takeIf(String::isNotBlank)?.let { item.put("catalogId", it) } }
                .also { item -> localVoices[character.optString("voice")]?.let { voiceId ->
                    if (supertonic) item.put("neuralVoice", voiceId.toInt())
                    else item.getJSONObject("androidVoices").put(localEngine, voiceId)
                } })
        }
        // The name lists are reset to empty strings, so lists from the previous setup do not carry
        // over when this version is activated.
        val settings = JSONObject()
            .put("${gameId}_characters_v1", characters.toString())
            .put("${gameId}_female_names", "")
            .put("${gameId}_male_names", "")
        // The neutral voice is stored only when the manifest's neutral_voice matches a known voice
        // id.
        localVoices[manifest.optString("neutral_voice")]?.let {
            val neutralKey = if (supertonic) "${gameId}_supertonic_voice_NEUTRAL" else "${gameId}_${localEngine}_voice_NEUTRAL"
            settings.put(neutralKey, if (supertonic) it.toInt() else it)
        }
        // The id includes the pack and revision, for example "community:abc:3", so reinstalling
        // the same revision replaces its entry at the save below.
        val version = JSONObject()
            .put("id", "community:${pack.getString("id")}:${pack.getInt("download_revision")}")
            .put("title", pack.getString("title"))
            .put("pack_id", pack.getString("id"))
            .put("revision", pack.getInt("download_revision"))
            .put("remote_game", manifest.getString("game_id"))
            .put("author", pack.getString("author_name"))
            .put("snapshot", JSONObject().put("settings", settings).put("neural", supertonic)
                .put("engine", if (localEngine == "system") "" else localEngine)
                .put("cover", cover?.let { "photo:$it" } ?: GameProfiles(context).all().firstOrNull { it.id == gameId }?.cover ?: "custom"))
        cover?.let { version.put("cover", it) }
        // Captured before saving because captureActive rewrites the stored list. The new version
        // is then appended to the re-read list but is not activated.
        captureActive()
        save(all().filter { it.getString("id") != version.getString("id") } + version)
        return version
    }

    /**
     * Returns null for references without the "asset:" prefix. The bytes are written to a random
     * file name under filesDir/local-pictures.
     */
    private fun installPhoto(cache: MutableMap<String, String>, api: CommunityApi, portrait: String): String? {
        if (!portrait.startsWith("asset:")) return null
        cache[portrait]?.let { return it }
        val bytes = api.image(portrait.removePrefix("asset:"))
        // The decode is only a validity check. The bitmap is recycled at once, and undecodable
        // bytes throw IllegalArgumentException.
        require(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { it.recycle() } != null)
        val name = "${UUID.randomUUID()}.jpg"
        File(context.filesDir, "local-pictures").apply { mkdirs() }.resolve(name).writeBytes(bytes)
        cache[portrait] = name
        return name
    }

    /**
     * Stores the current state first, so activating the active version keeps recent edits. Then it
     * throws if the id is unknown, or replaces the game's keys with the snapshot.
     */
    fun activate(id: String) {
        captureActive()
        val version = all().firstOrNull { it.getString("id") == id } ?: error("Версия не найдена")
        val snapshot = version.getJSONObject("snapshot")
        val settings = snapshot.getJSONObject("settings")
        val editor = prefs.edit()
        // Old game keys are removed first, so keys missing from the snapshot do not linger. Keys
        // ending in "_fallback_role" are not removed here, so they keep their values unless the
        // snapshot supplies them.
        for (name in prefs.all.keys) {
            if (name.startsWith("${gameId}_") && (name.contains("_voice_") || name.endsWith("_female_names")
                    || name.endsWith("_male_names") || name.endsWith("_characters_v1"))) editor.remove(name)
        }
        val names = settings.keys()
        while (names.hasNext()) {
            val name = names.next()
            // Only String, Int and Boolean values are written. Other types are skipped.
            when (val value = settings.get(name)) {
                is String -> editor.putString(name, value)
                is Int -> editor.putInt(name, value)
                is Boolean -> editor.putBoolean(name, value)
            }
        }
        // The settings are committed before the active id changes.
        editor.putBoolean("neural_speech", snapshot.optBoolean("neural"))
            .putString("voice_engine", snapshot.optString("engine")).commit()
        versions.edit().putString("active_$gameId", id).commit()
        val profiles = GameProfiles(context)
        // When the snapshot has no cover, optString falls back to the profile's existing cover.
        profiles.all().firstOrNull { it.id == gameId }?.let { profile ->
            profiles.update(profile.id, profile.title, profile.description,
                snapshot.optString("cover", profile.cover))
        }
    }

    /**
     * The built-in "mine" version has no pack_id or revision, so both come back as JSON null.
     */
    fun selection(): JSONObject {
        val active = all().firstOrNull { it.optString("id") == activeId }
        return JSONObject()
            .put("pack_id", active?.optString("pack_id")?.ifBlank { null } ?: JSONObject.NULL)
            .put("revision", if (active == null || active.optInt("revision") <= 0) JSONObject.NULL else active.optInt("revision"))
    }

    private fun verifyVoices(engine: String, required: List<String>) {
        // Tiny voices are checked against the bundled speaker list without starting a speech
        // engine.
        if (engine == "synelia.tiny.voca") {
            required.forEach { voice ->
                TinyEngine.speakers.any { it.id == voice }
                    .also { require(it) { "В этом наборе есть неизвестные голоса Tiny" } }
            }
            return
        }
        if (engine == "synelia.silero.cis")
            throw IllegalArgumentException("Этот набор использует прежний Silero CIS. Выберите набор с голосами Tiny.")
        require(engine == "system" || RuVoiceEngine.hasEngine(context, engine)) {
            "Установите движок ${if (engine == "ru.kost.ruvoice") "RuVoice" else engine} и голоса этого набора"
        }
        val ready = CountDownLatch(1)
        var ok = false
        // The init listener records success and releases the latch. A null engine name selects the
        // device default.
        val voiceEngine = TextToSpeech(context, {
            ok = it == TextToSpeech.SUCCESS
            ready.countDown()
        }, if (engine == "system") null else engine)
        try {
            // Blocks the calling thread for up to 15 seconds waiting for initialization.
            require(ready.await(15, TimeUnit.SECONDS) && ok) { "Не удалось проверить установленные голоса" }
            // A voice counts as installed only if it needs no network and lacks the "notInstalled"
            // feature. Voices are matched by name against the manifest's base values.
            val installed = voiceEngine.voices.orEmpty().filter {
                !it.isNetworkConnectionRequired && "notInstalled" !in it.features.orEmpty()
            }.map { it.name }.toSet()
            val missing = required.filterNot(installed::contains)
            // The message lists at most the first three missing voices.
            require(missing.isEmpty()) {
                "В движке не хватает голосов: ${missing.take(3).joinToString()}. Загрузите их и повторите добавление."
            }
        } finally {
            // The engine is shut down in the finally block on every exit, including failed checks.
            voiceEngine.shutdown()
        }
    }
}
