/*
 * Catalog posters and portraits: fetched once from the community server's catalog, kept in the
 * app's files, and shown from there afterwards.
 */
package ru.synelia.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import org.json.JSONObject
import ru.synelia.R
import ru.synelia.community.CommunityApi
import ru.synelia.data.GameProfile
import java.io.File
import java.util.concurrent.Executors

object CatalogArt {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private fun file(context: Context, id: String) = File(File(context.filesDir, "catalog"), id)

    /** Keeps a picked catalog item so that its poster can be fetched again by id. */
    fun remember(context: Context, item: JSONObject) {
        context.getSharedPreferences("catalog_art", Context.MODE_PRIVATE).edit()
            .putString(item.getString("id"), item.toString()).apply()
    }

    fun show(context: Context, image: ImageView, id: String, done: (Boolean) -> Unit = {}) {
        image.tag = id
        fetch(context, id) { bytes ->
            // A recycled view may show another item by the time the poster arrives.
            if (image.tag != id) return@fetch
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (bitmap != null) image.setImageBitmap(bitmap) else image.setImageResource(R.drawable.ic_wave)
            done(bitmap != null)
        }
    }

    /** Fetches the current game's catalog cover when its file is missing, then calls restored. */
    fun restoreMissingCover(context: Context, game: GameProfile, restored: () -> Unit) {
        val id = game.cover.removePrefix("catalog:").takeIf { it != game.cover } ?: return
        if (file(context, id).isFile) return
        fetch(context, id) { if (it != null) restored() }
    }

    private fun fetch(context: Context, id: String, done: (ByteArray?) -> Unit) {
        val app = context.applicationContext
        val cached = file(app, id)
        if (cached.isFile) return done(cached.readBytes())
        worker.execute {
            val bytes = runCatching { CommunityApi(app).catalogPoster(id) }.getOrNull()
            if (bytes != null) cached.apply { parentFile?.mkdirs() }.writeBytes(bytes)
            main.post { done(bytes) }
        }
    }
}
