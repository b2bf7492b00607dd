/*
 * Puts a cover image into an ImageView based on the form of the cover string. The string can be a
 * catalog id, a local photo name, a bundled drawable or a bundled poster asset. It returns whether
 * an image source was handled. Decoded posters are cached in memory and shared across calls.
 */
package ru.synelia.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import ru.synelia.R

object GameArt {
    /**
     * Decoded poster bitmaps, keyed by preset name, are kept for the life of the object. Access is
     * guarded by synchronized.
     */
    private val posters = mutableMapOf<String, Bitmap>()

    fun show(context: Context, image: ImageView, cover: String): Boolean {
        // Resets the tag, scale type and padding before each branch, so a reused view doesn't keep
        // the padding or fit mode of an earlier catalog cover.
        image.tag = null
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.setPadding(0, 0, 0, 0)
        val isCatalogCover = Regex("catalog:Q[1-9][0-9]{0,11}").matches(cover)
        if (isCatalogCover) {
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            val padding = (12 * context.resources.displayMetrics.density).toInt()
            image.setPadding(padding, padding, padding, padding)
            CatalogArt.show(context, image, cover.removePrefix("catalog:"))
            // Returns true whenever the id matches the pattern, whatever CatalogArt then does.
            return true
        }
        if (cover.startsWith("photo:")) {
            return LocalPictures.show(context, image, cover.removePrefix("photo:"))
        }
        if (cover == "coast") {
            image.setImageResource(R.drawable.cover_coast)
            return true
        }
        if (cover in setOf("preset:gta5", "preset:rdr2")) {
            val name = cover.removePrefix("preset:")
            val bitmap = synchronized(posters) {
                // A successful decode is stored once and reused. A null decode is not cached, so
                // it is attempted again on the next call.
                posters[name] ?: context.assets.open("games/$name.webp")
                    .use(BitmapFactory::decodeStream)
                    ?.also { posters[name] = it }
            }
            if (bitmap != null) image.setImageBitmap(bitmap)
            return bitmap != null
        }
        // Unrecognized cover strings return false and set no image.
        return false
    }
}
