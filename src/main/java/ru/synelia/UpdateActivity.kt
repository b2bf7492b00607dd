/*
 * Runs an in-app update screen that fetches an update feed, downloads a newer APK through the
 * system DownloadManager, checks it, and hands it to the package installer. A single action button
 * moves through these stages: check the feed, start the download, then install once a checked file
 * is ready. The download id and the feed used to start it are kept in the "updates" preferences,
 * so a foreground poll can resume tracking a download across restarts. Network fetches and file
 * checks run on plain threads and post results back to the main-thread handler, which also drives
 * the poll.
 */
package ru.synelia

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider

import java.io.File
import java.security.MessageDigest

import org.json.JSONObject

import ru.synelia.ui.Ui

class UpdateActivity : ComponentActivity() {
    /**
     * Bound to the main looper, so every posted block, including poll and background results, runs
     * on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences("updates", MODE_PRIVATE) }
    private val manager by lazy { getSystemService(DOWNLOAD_SERVICE) as DownloadManager }

    private lateinit var state: TextView
    private lateinit var notes: TextView
    private lateinit var progress: ProgressBar
    private lateinit var action: Button
    /**
     * Last successfully fetched feed; null until the first fetch succeeds, which makes the action
     * button fetch again instead of downloading.
     */
    private var feed: JSONObject? = null
    /**
     * Set only after verifyDownload succeeds; while non-null the button installs this file and
     * checkDownload stops polling.
     */
    private var ready: File? = null
    /**
     * True while a verification thread runs, so the poll does not start a second verification of
     * the same finished download.
     */
    private var verifying = false
    /**
     * Set only in onDestroy; background results and the poll check it so they do not touch a
     * destroyed screen.
     */
    private var closed = false

    // Polls the pending download while the screen is in the foreground.
    private val poll = object : Runnable {
        override fun run() {
            checkDownload()
            if (!closed) {
                // Reposts itself every 1.2 s until the handler is cleared in onPause or onDestroy.
                handler.postDelayed(this, 1_200L)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the updater is disabled, the screen closes before any views are built, which is why
        // onResume checks that state was initialized.
        if (!resources.getBoolean(R.bool.in_app_updater_enabled)) {
            finish()
            return
        }

        val page = Ui.column(this)
        page.setBackgroundColor(Ui.background)
        Ui.insets(this, page)
        val scroll = ScrollView(this)
        val content = Ui.column(this, 20)
        scroll.addView(content)
        page.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        val back = Ui.button(this, "‹  Настройки")
        back.setOnClickListener { finish() }
        content.addView(back)
        content.addView(Ui.text(this, "Обновление", 28f, bold = true), margin(20))
        val current = packageManager.getPackageInfo(packageName, 0)
        content.addView(
            Ui.text(this, "Установлен Титрик ${current.versionName}", 15f, Ui.muted),
            margin(8)
        )

        state = Ui.text(this, "Проверяю новую версию…", 17f, Ui.mint, true)
        content.addView(state, margin(18))
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
        }
        content.addView(progress, margin(14))

        val card = Ui.card(this, 16)
        card.addView(Ui.text(this, "Что нового", 19f, bold = true))
        notes = Ui.text(this, "Описание загружается…", 15f, Ui.muted)
        card.addView(notes, margin(10))
        content.addView(card, margin(18))

        action = Ui.button(this, "Проверить обновление", Ui.mint).apply {
            id = R.id.update_action
            setOnClickListener {
                // Order matters: a ready file installs, a fetched newer feed downloads, and
                // otherwise the feed is fetched. The inner let returns Unit, so the final
                // checkFeed runs only when feed is null.
                ready?.let(::install) ?: feed?.let {
                    if (newer(it)) download() else checkFeed()
                } ?: checkFeed()
            }
        }
        content.addView(action, margin(18))
        content.addView(
            Ui.text(
                this,
                "Перед установкой проверим размер, SHA-256, пакет и подпись приложения. Настройки сохраняются при обычном обновлении.",
                12f,
                Ui.muted
            ),
            margin(12)
        )
        setContentView(page)
        // Fetching at once means the button starts disabled and shows the right label when the
        // feed arrives.
        checkFeed()
    }

    override fun onResume() {
        super.onResume()
        // Skipped when onCreate finished early, because checkDownload would read views that were
        // never created.
        if (::state.isInitialized) {
            handler.post(poll)
        }
    }

    override fun onPause() {
        handler.removeCallbacks(poll)
        super.onPause()
    }

    override fun onDestroy() {
        closed = true
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun margin(top: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(this@UpdateActivity, top) }

    private fun installedCode(): Long {
        val info = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists from API 28; older devices only have the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    /**
     * Both conditions must hold; a missing version_code reads as 0, which is not newer than any
     * positive installed code.
     */
    private fun newer(json: JSONObject): Boolean = json.optBoolean("available") && json.optLong("version_code") > installedCode()

    private fun checkFeed() {
        // Disabled during the fetch so repeated taps cannot start parallel fetches.
        action.isEnabled = false
        state.text = "Проверяю обновление…"
        Thread {
            val result = runCatching { UpdateSource.fetch() }
            handler.post {
                // The activity may have been destroyed while the thread ran; its views must not be
                // updated then.
                if (closed) return@post
                result.onSuccess { json ->
                    feed = json
                    notes.text = json.optString("notes", "Описание пока не опубликовано")
                    state.text = when {
                        !json.optBoolean("available") -> "Новая версия пока не опубликована"
                        newer(json) -> "Доступен Титрик ${json.getString("version")}"
                        else -> "У вас последняя версия"
                    }
                    // Integer division floors the size, so 3,500,000 bytes shows as 3 MB.
                    action.text = if (newer(json)) {
                        "Обновить · ${json.optLong("size") / 1024L / 1024L} МБ"
                    } else {
                        "Проверить ещё раз"
                    }
                    action.isEnabled = true
                }.onFailure {
                    state.text = "Не удалось проверить обновление: ${it.message}"
                    action.isEnabled = true
                }
            }
        }.start()
    }

    private fun download() {
        val json = feed ?: return
        // Rechecked here because the installed version can change between the fetch and the tap.
        if (!newer(json)) return
        val size = json.optLong("size")
        // The declared size must lie between 1 byte and 629,145,600 bytes (600 MiB), the same cap
        // verifyDownload enforces while copying.
        if (size !in 1..629_145_600L) { state.text = "Не удалось начать загрузку: неверный размер обновления"; return }
        val uri = Uri.parse("https://downloads.example/api/v1/updates/android/apk")
        require(uri.scheme == "https")
        val request = DownloadManager.Request(uri)
            .setTitle("Титрик ${json.getString("version")}")
            .setDescription("Обновление приложения")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverRoaming(false)
            .setDestinationInExternalFilesDir(
                this,
                Environment.DIRECTORY_DOWNLOADS,
                "Synelia-${json.getLong("version_code")}-${System.currentTimeMillis()}.apk"
            )
        // commit writes synchronously, so the id and the exact manifest used for this download are
        // stored before the poll can see the download finish; verification later uses this stored
        // manifest, not a refreshed feed.
        runCatching { manager.enqueue(request) }
            .onSuccess { id ->
                prefs.edit()
                    .putLong("download", id)
                    .putString("manifest", json.toString())
                    .commit()
                ready = null
                action.isEnabled = false
                progress.visibility = View.VISIBLE
                state.text = "Загружаю обновление…"
            }
            .onFailure { state.text = "Не удалось начать загрузку: ${it.message}" }
    }

    private fun checkDownload() {
        val id = prefs.getLong("download", -1L)
        // A negative id means no tracked download; polling also pauses during verification and
        // after a file is ready.
        if (id < 0 || verifying || ready != null) return
        val cursor = manager.query(DownloadManager.Query().setFilterById(id))
            ?: return
        cursor.use {
            // An empty cursor, as when the download entry no longer exists, leaves the screen
            // unchanged.
            if (!it.moveToFirst()) return
            when (it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    val uri = it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                        ?: return
                    val manifest = runCatching { JSONObject(prefs.getString("manifest", null)!!) }
                        .getOrNull()
                        ?: return
                    // Only the stored manifest is used, so size and hash are compared against the
                    // feed the download was started from.
                    verifyDownload(Uri.parse(uri), manifest, id)
                }
                DownloadManager.STATUS_FAILED -> {
                    state.text = "Загрузка не завершилась. Можно повторить."
                    action.isEnabled = true
                    progress.visibility = View.GONE
                    // Dropping the id stops further polling of this failed download and lets the
                    // button start a new one.
                    prefs.edit().remove("download").apply()
                }
                else -> {
                    val done = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    progress.visibility = View.VISIBLE
                    // An unknown total (0 or negative) switches to an indeterminate bar; otherwise
                    // 5 MB of 10 MB gives 50.
                    progress.isIndeterminate = total <= 0
                    if (total > 0) progress.progress = (done * 100 / total).toInt()
                    state.text = "Загружено ${done / 1024L / 1024L} МБ"
                    action.isEnabled = false
                }
            }
        }
    }

    // Copies the download into the cache while checking size and SHA-256, then verifies the package.
    private fun verifyDownload(uri: Uri, manifest: JSONObject, downloadId: Long) {
        verifying = true
        state.text = "Проверяю файл и подпись…"
        action.isEnabled = false
        Thread {
            val result = runCatching {
                val updateDir = File(cacheDir, "updates").apply { mkdirs() }
                val target = File(updateDir, "verified.apk")
                val temp = File(updateDir, "download.part.apk")
                val digest = MessageDigest.getInstance("SHA-256")
                var bytes = 0L
                // Bytes are counted, hashed and copied in one pass over 128 KiB chunks, so the
                // file is read only once.
                requireNotNull(contentResolver.openInputStream(uri)).use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(128 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            bytes += read
                            // Checked per chunk so an oversized stream is rejected as soon as it
                            // passes the declared size, without copying the rest.
                            require(bytes <= manifest.getLong("size") && bytes <= 629_145_600L) {
                                "Неверный размер файла"
                            }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // A shorter stream passes the loop check, so equality is checked once the copy
                // ends.
                require(bytes == manifest.getLong("size")) { "Файл загружен не полностью" }
                // Each byte becomes two lowercase hex digits, so the manifest sha256 must be
                // lowercase hex to compare equal.
                val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
                require(actualHash == manifest.getString("sha256")) { "SHA-256 файла не совпал" }
                // Runs on the copy in the cache, not the downloaded file, so the bytes already
                // hashed are the bytes that get checked.
                UpdateVerifier.verifyPackage(this, temp, manifest.getLong("version_code"), installedCode())
                check(!target.exists() || target.delete())
                // The verified name only ever holds a file that passed every check above.
                check(temp.renameTo(target))
                target
            }
            handler.post {
                // Cleared before the closed check so the flag cannot stay set.
                verifying = false
                if (closed) return@post
                result.onSuccess {
                    ready = it
                    // The copy in the cache is kept; removing the DownloadManager entry also drops
                    // its own file.
                    manager.remove(downloadId)
                    prefs.edit().remove("download").apply()
                    progress.visibility = View.GONE
                    state.text = "Обновление проверено и готово"
                    action.text = "Установить"
                    action.isEnabled = true
                }.onFailure {
                    state.text = "Обновление отклонено: ${it.message}"
                    action.isEnabled = true
                    progress.visibility = View.GONE
                    // On rejection the entry and its file are removed, and the tracked id is
                    // dropped so polling stops and the button can restart the flow.
                    manager.remove(downloadId)
                    prefs.edit().remove("download").apply()
                }
            }
        }.start()
    }

    private fun install(file: File) {
        // Without the install-unknown-apps permission the user is sent to its settings; ready
        // stays set, so tapping again after returning retries the install.
        if (!packageManager.canRequestPackageInstalls()) {
            state.text = "Разрешите установку обновлений Титрика и вернитесь сюда"
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        // The authority must match a FileProvider declared for the app that can serve the updates
        // cache directory.
        val uri = FileProvider.getUriForFile(this, "$packageName.updates", file)
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }.onFailure { state.text = "Не удалось открыть установщик" }
    }
}
