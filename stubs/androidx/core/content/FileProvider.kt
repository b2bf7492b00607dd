/*
 * Stand-in for androidx.core's FileProvider (not served by Maven Central): gives a file below the
 * app's files or cache folder a content Uri under the authority, and opens it again from that Uri.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
    override fun getType(uri: Uri) = "application/vnd.android.package-archive"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.dataDir, uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val root = context.dataDir.canonicalPath
            val path = file.canonicalPath
            require(path.startsWith("$root/")) { "Failed to find configured root that contains $path" }
            return Uri.Builder().scheme("content").authority(authority).path(path.removePrefix(root)).build()
        }
    }
}
