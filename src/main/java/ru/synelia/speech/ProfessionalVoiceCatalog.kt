/*
 * Keeps per-game voice line archives on the device. It fetches a JSON manifest and Opus audio
 * either from the test transport or from the subscriber cloud source, checks each file against its
 * SHA-256, and stores the results under a hashed folder in app files. A sync holds a per-game lock
 * and tries a zip bundle when many lines are missing. It then fills the gaps file by file, writes
 * the manifest atomically, records the time and count in preferences, bumps the shared generation
 * counter and deletes stale audio. Streaming skips local storage and fetches lines on demand, and
 * switch changes re-evaluate a persisted daily JobScheduler job.
 */
package ru.synelia.speech

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.AtomicFile
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipInputStream

import org.json.JSONObject

import ru.synelia.data.GameProfile
import ru.synelia.data.GameProfiles

/** Downloads and caches professional voice lines per game, with atomic manifest installs and cleanup. */
class ProfessionalVoiceCatalog(
    context: Context,
    private val testTransport: ((String, Int) -> ByteArray?)? = null,
) {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("professional_voice", Context.MODE_PRIVATE)
    private val cloud = SubscriberVoiceSource(app)
    val signedIn get() = cloud.signedIn

    /**
     * A game counts as enabled only when its source key passes the GAME pattern and its switch is
     * on; the switch defaults to off.
     */
    fun enabled(game: GameProfile) = availableFor(game) && prefs.getBoolean("enabled:${game.id}", false)
    fun streamed(game: String) = prefs.getBoolean("streamed:$game", false)
    fun useStreaming(game: String, value: Boolean) {
        prefs.edit().putBoolean("streamed:$game", value).apply()
        // Mode switches and finished syncs both increment the process-wide generation counter, so
        // anyone holding an older value can see that something changed.
        generation.incrementAndGet()
        // Streamed games do not count toward the daily job, so the schedule is re-evaluated on
        // every switch.
        refreshSchedule()
    }
    /**
     * Fallback is on when the preference was never written.
     */
    fun fallback(game: String) = prefs.getBoolean("fallback:$game", true)
    fun enable(game: String, enabled: Boolean) {
        prefs.edit().putBoolean("enabled:$game", enabled).apply()
        refreshSchedule()
    }

    fun useFallback(game: String, value: Boolean) {
        prefs.edit().putBoolean("fallback:$game", value).apply()
    }

    /**
     * Zero means the game was never synced; size is the count stored by the last sync that
     * completed.
     */
    fun lastSync(game: String) = prefs.getLong("last:$game", 0L)
    fun size(game: String) = prefs.getInt("size:$game", 0)

    /**
     * A missing file, unreadable JSON or any rule rejected by parse all give null instead of an
     * exception.
     */
    fun read(game: String): ArchiveIndex? = runCatching {
        parse(JSONObject(String(AtomicFile(File(folder(game), "manifest.json")).readFully())))
    }.getOrNull()

    /**
     * The hash is part of the name, so changed audio lands in a new file while the old one waits
     * for cleanup in sync.
     */
    fun file(game: String, line: ArchiveLine) = File(folder(game), "${line.id}-${line.sha256}.ogg")

    /**
     * The folder name is the first 24 hex characters of the SHA-256 of the game id, so any id
     * becomes a fixed, path-free name.
     */
    private fun folder(game: String) = File(
        app.filesDir,
        "professional/${MessageDigest.getInstance("SHA-256").digest(game.toByteArray()).hex().take(24)}",
    )

    /**
     * The test transport gets "game/name" plus the limit; if it returns null, the cloud source is
     * read through limited instead.
     */
    private fun remote(game: String, name: String, limit: Int): ByteArray =
        testTransport?.invoke("$game/$name", limit) ?: cloud.read(game, name) { limited(it, limit) }

    /**
     * Known source keys get fixed titles, which feed the legacy game check in manifest; other keys
     * use the profile title.
     */
    private fun title(game: GameProfile) = when (sourceKey(game)) {
        "gta6" -> "GTA VI"
        "gta5" -> "GTA V"
        "rdr2" -> "Red Dead Redemption 2"
        else -> game.title
    }

    private fun manifest(bytes: ByteArray, source: String, title: String): JSONObject {
        val json = JSONObject(String(bytes))
        val gameId = json.optString("game_id")
        // Older manifests name the game by its folder title instead of the catalog id.
        val (remote, expected) =
            if (gameId.isNotEmpty()) gameId to source else json.getString("game") to gameFolder(title)
        require(remote == expected) { "Каталог относится к другой игре." }
        return json
    }

    fun streamIndex(game: GameProfile): ArchiveIndex {
        require(availableFor(game))
        val source = sourceKey(game)
        return parse(manifest(remote(source, "manifest.json", 8_000_000), source, title(game)))
    }

    /**
     * A hash mismatch or a missing Opus header throws IllegalArgumentException, and nothing is
     * cached.
     */
    fun streamLine(game: GameProfile, line: ArchiveLine): ByteArray =
        remote(sourceKey(game), "${line.id}.ogg", 8_000_000)
            .also { verifyAudio(it, line.sha256) }

    fun sync(
        game: GameProfile,
        cancelled: () -> Boolean,
        progress: (Int, Int) -> Unit = { _, _ -> },
    ): Int {
        require(availableFor(game))
        return sync(
            game.id,
            title(game),
            cancelled,
            progress,
            sourceKey(game),
        )
    }

    /**
     * Each game id gets its own lock object, so two syncs of one game run one after the other
     * while different games can run in parallel.
     */
    fun sync(
        game: String,
        title: String,
        cancelled: () -> Boolean = { false },
        progress: (Int, Int) -> Unit = { _, _ -> },
        source: String = game,
    ): Int = synchronized(locks.getOrPut(game) { Any() }) {
        val directory = folder(game).also(File::mkdirs)
        val bytes = remote(source, "manifest.json", 8_000_000)
        val json = manifest(bytes, source, title)
        val index = parse(json)

        // Progress is reported before any download; with 100 entries and 30 missing, it starts at
        // 70 of 100.
        val missing = index.entries.values.count { !file(game, it).isFile }
        progress(index.entries.size - missing, index.entries.size)
        val sha = json.optString("bundle_sha256")
        // Many missing lines: try the whole bundle first, single files fill the gaps below.
        if (missing >= 20 && sha.matches(HASH) && !cancelled()) runCatching {
            // A bad bundle hash or a failed download is swallowed here, and the loop below still
            // fetches each missing file.
            unpack(game, index, remote(source, "voices.zip", 10_000_000), sha, cancelled)
        }

        // done counts every entry, including ones already present, so a full pass ends equal to
        // the entry count that is stored as size.
        var done = 0
        index.entries.values.forEach {
            // On cancel, the previous size is returned, and the manifest and prefs stay as they
            // were; files already saved are kept.
            if (cancelled()) return size(game)
            val target = file(game, it)
            if (!target.isFile) saveAudio(remote(source, "${it.id}.ogg", 8_000_000), target, it.sha256)
            progress(++done, index.entries.size)
        }
        if (cancelled()) return size(game)
        // The manifest is replaced only after every line is on disk, and AtomicFile keeps the old
        // copy if writing fails.
        val manifestFile = AtomicFile(File(directory, "manifest.json"))
        val stream = manifestFile.startWrite()
        try {
            stream.write(bytes)
            manifestFile.finishWrite(stream)
        } catch (e: Exception) {
            manifestFile.failWrite(stream)
            throw e
        }
        prefs.edit().putLong("last:$game", System.currentTimeMillis())
            .putInt("size:$game", done).apply()
        generation.incrementAndGet()
        // Only .ogg files absent from the new index and older than two days are removed; a dropped
        // file modified three days ago goes, one from yesterday stays.
        val keep = index.entries.values.mapTo(HashSet()) { file(game, it).name }
        val stale = System.currentTimeMillis() - 2 * DAY
        directory.listFiles()
            ?.filter { it.extension == "ogg" && it.name !in keep && it.lastModified() < stale }
            ?.forEach(File::delete)
        done
    }

    private fun unpack(
        game: String,
        index: ArchiveIndex,
        bytes: ByteArray,
        sha: String,
        cancelled: () -> Boolean,
    ) {
        // The whole bundle is hashed before unzipping; a mismatch throws into the caller's
        // runCatching.
        require(digest(bytes) == sha)
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (!cancelled()) {
                val item = zip.nextEntry ?: break
                val line = index.entries[item.name.removeSuffix(".ogg")]
                // The exact-name check rejects entries like "id" without the .ogg suffix; nested
                // paths and unknown ids never match the index at all.
                if (!item.isDirectory && line != null && item.name == "${line.id}.ogg") {
                    val target = file(game, line)
                    // Each entry is capped at 8,000,000 bytes and verified just like a single
                    // download.
                    if (!target.isFile) saveAudio(limited(zip, 8_000_000), target, line.sha256)
                }
                zip.closeEntry()
            }
        }
    }

    fun refreshSchedule() {
        val scheduler = app.getSystemService(JobScheduler::class.java) ?: return
        try {
            // The job is cancelled when no profile is both enabled and not streamed.
            if (GameProfiles(app).all().none { enabled(it) && !streamed(it.id) }) {
                scheduler.cancel(JOB)
                return
            }
            // An already pending job is left alone, so repeated calls do not restart its period.
            if (scheduler.getPendingJob(JOB) != null) return
            val job = JobInfo.Builder(
                JOB,
                ComponentName(app, ProfessionalVoiceUpdate::class.java),
            )
                .setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(DAY).build()
            if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS)
                Log.w("SyneliaVoice", "Daily voice update could not be scheduled")
        } catch (e: RuntimeException) {
            Log.w("SyneliaVoice", "Daily voice update could not be scheduled", e)
        }
    }

    companion object {
        /**
         * One day in milliseconds, used both as the job period and in the stale-file age.
         */
        const val DAY = 86_400_000L
        private const val JOB = 557401
        val generation = AtomicInteger()
        private val locks = ConcurrentHashMap<String, Any>()
        private val ID = Regex("[a-f0-9]{32}")
        private val HASH = Regex("[a-f0-9]{64}")
        private val GAME = Regex("[a-z0-9][a-z0-9_-]{0,49}")

        /**
         * The key is the first non-null of catalogId, sourceId, communityId and id, lowercased.
         */
        private fun sourceKey(game: GameProfile) =
            (game.catalogId ?: game.sourceId ?: game.communityId ?: game.id).lowercase()

        fun availableFor(game: GameProfile) = GAME.matches(sourceKey(game))

        /**
         * Control characters and < > : " / \ | ? * become underscores, spaces and dots are trimmed
         * from the ends, and the result is capped at 110 characters; "A: B?" becomes "A_ B_", and
         * a blank result becomes "Игра".
         */
        fun gameFolder(title: String) = title
            .replace(Regex("[\\x00-\\x1f<>:\"/\\\\|?*]"), "_")
            .trim(' ', '.')
            .take(110)
            .ifBlank { "Игра" }

        /**
         * Requires schema 1, between 1 and 150,000 lines with unique 32-hex ids, 64-hex hashes and
         * non-blank text, and at most 600,000 edges. Caption defaults to text and speaker to
         * empty. Edge ends are not checked against the line ids.
         */
        fun parse(json: JSONObject): ArchiveIndex {
            require(json.getInt("schema") == 1)
            val count = json.getJSONArray("lines").length()
            require(count in 1..150_000)
            val lines = List(json.getJSONArray("lines").length()) { index ->
                json.getJSONArray("lines").getJSONObject(index).run {
                    val id = getString("id")
                    val sha256 = getString("sha256")
                    val text = getString("text")
                    require(ID.matches(id) && HASH.matches(sha256) && text.isNotBlank())
                    ArchiveLine(
                        id = id,
                        sha256 = sha256,
                        text = text,
                        caption = optString("caption", text),
                        speaker = optString("speaker"),
                    )
                }
            }
            require(lines.mapTo(HashSet()) { it.id }.size == lines.size)
            val edgeJson = json.getJSONArray("edges")
            require(edgeJson.length() <= 600_000)
            val edges = List(edgeJson.length()) { index ->
                edgeJson.getJSONArray(index).run {
                    ArchiveEdge(getString(0), getString(1), getInt(2))
                }
            }
            return ArchiveIndex(lines, edges)
        }

        /**
         * Reads to the end and throws once the total would exceed maximum; with maximum 20,000, a
         * first read of 16,384 passes and a second would make 32,768 and throws.
         */
        internal fun limited(input: InputStream, maximum: Int) = ByteArrayOutputStream()
            .also { output ->
                val buffer = ByteArray(16384)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    require(output.size() + read <= maximum) { "Файл превышает допустимый размер." }
                    output.write(buffer, 0, read)
                }
            }.toByteArray()

        /**
         * Besides the hash, "OpusHead" must appear in the first 80 bytes, where an Ogg Opus stream
         * carries its identification header.
         */
        private fun verifyAudio(bytes: ByteArray, sha: String) = require(
            digest(bytes) == sha &&
                String(bytes.take(80).toByteArray(), Charsets.ISO_8859_1).contains("OpusHead"),
        ) { "Файл ещё обновляется в облаке. Повторите загрузку позже." }

        private fun saveAudio(bytes: ByteArray, target: File, sha: String) {
            verifyAudio(bytes, sha)
            // The temporary file is created in the target's own folder, so the rename stays on one
            // file system and a partial write never appears under the final name.
            val temporary = File.createTempFile("voice-", ".tmp", target.parentFile)
            // After a successful rename, the delete in finally finds nothing; after a failure, it
            // removes the partial file.
            try { temporary.writeBytes(bytes); check(temporary.renameTo(target)) }
            finally { temporary.delete() }
        }

        private fun digest(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).hex()

        /**
         * Each byte is masked to 0..255 and written as two lowercase hex digits.
         */
        private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
