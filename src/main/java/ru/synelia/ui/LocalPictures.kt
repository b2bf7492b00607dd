/*
 * Copies a picture from a content Uri into the app's private local-pictures directory. It is
 * stored as a downscaled, EXIF-rotated JPEG under a random UUID name. importPicture returns that
 * name, and file and show later resolve only names of the same form back to that directory.
 */
package ru.synelia.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.widget.ImageView
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

object LocalPictures {
    fun file(context: Context, name: String?): File? {
        // Accepts only 36 hex or hyphen characters plus ".jpg", which is the shape of
        // UUID.randomUUID() names written by importPicture. Null or any other name gives null, so
        // a name can't reach outside the directory.
        val safeName = name?.takeIf { it.matches(Regex("[a-fA-F0-9-]{36}\\.jpg")) } ?: return null
        return File(File(context.filesDir, "local-pictures"), safeName).takeIf(File::isFile)
    }

    @Throws(FileNotFoundException::class)
    fun importPicture(context: Context, uri: Uri): String {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the dimensions; no pixels are allocated.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Throws IllegalArgumentException when the stream is null or the image can't be decoded.
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Не удалось прочитать изображение" }
        var sampleSize = 1
        // Doubles the sample size until the longest side is 1024 or less. For example, a
        // 4000-pixel side gives 4000, 2000, 1000, so the sample size is 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 1024) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: error("Не удалось открыть фото")
        val scaled = source
        // Missing or unreadable EXIF data means no rotation
        val rotation = runCatching {
            // The Uri is opened a third time just for EXIF. A null stream, missing tag or parse
            // failure all end in 0 through getOrDefault.
            context.contentResolver.openInputStream(uri).use { input ->
                when (ExifInterface(input!!).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        }.getOrDefault(0f)
        val oriented = if (rotation == 0f) {
            scaled
        } else {
            // Builds a rotated copy with filtering. Width and height swap for 90 and 270 degrees.
            Bitmap.createBitmap(
                scaled,
                0,
                0,
                scaled.width,
                scaled.height,
                Matrix().apply { postRotate(rotation) },
                true,
            )
        }
        val directory = File(context.filesDir, "local-pictures").apply { mkdirs() }
        val output = File(directory, "${UUID.randomUUID()}.jpg")
        try {
            // check throws IllegalStateException if the JPEG encoder reports failure. The quality
            // is 88.
            output.outputStream().use { check(oriented.compress(Bitmap.CompressFormat.JPEG, 88, it)) }
        } finally {
            // Both bitmaps are recycled even when writing fails. The rotated copy is recycled
            // separately only when it is a distinct bitmap.
            if (oriented !== scaled) oriented.recycle()
            scaled.recycle()
        }
        return output.name
    }

    fun show(context: Context, view: ImageView, name: String?): Boolean {
        val path = file(context, name)?.absolutePath ?: return false
        // Decodes at half resolution, so a stored 1024-pixel side displays from 512 pixels. A
        // missing or undecodable file returns false.
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 2 })
            ?: return false
        view.setImageBitmap(bitmap)
        return true
    }
}
