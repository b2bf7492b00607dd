/*
 * Downloads one voice-pack file by asking the community API for a URL. It accepts the URL only if
 * it points over HTTPS at the fixed storage host, then streams the body into the caller's reader.
 */
package ru.synelia.speech

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import ru.synelia.community.CommunityApi

class SubscriberVoiceSource(context: Context) {
    private val api = CommunityApi(context)

    val signedIn: Boolean get() = api.signedIn

    fun <T> read(game: String, name: String, read: (InputStream) -> T): T {
        // Game ids are 1–50 characters of lowercase letters, digits, "_" or "-", starting with a
        // letter or digit. Names must be the manifest, the archive, or a 32-hex-digit .ogg, so
        // neither value can add path segments or query parameters to the request.
        require(game.matches(GAME) && name.matches(OBJECT))
        val source =
            api.request("/voice-packs/$game/download?file=$name").getString("url")
        val link = URI(source)
        // A port of -1 means the URL has no explicit port. The path must end in the requested
        // name, and a non-blank query is required.
        require(
            link.scheme == "https" && link.host == BEGET &&
                link.userInfo == null && link.port == -1 &&
                link.rawFragment == null &&
                link.path.endsWith("/$name") &&
                !link.rawQuery.isNullOrBlank()
        )
        val connection = link.toURL().openConnection() as HttpURLConnection
        return try {
            // With redirects off, a 3xx response cannot move the connection to another host; it
            // fails the status check below instead.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 12_000
            connection.readTimeout = 28_000
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK)
                throw IOException("Хранилище озвучки · HTTP $status")
            // The stream is closed by `use`, and `finally` disconnects even when the reader
            // throws.
            connection.inputStream.use(read)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private val GAME = Regex("[a-z0-9][a-z0-9_-]{0,49}")
        private val OBJECT = Regex("manifest\\.json|voices\\.zip|[a-f0-9]{32}\\.ogg")
        private const val BEGET = "s3.ru1.storage.beget.cloud"
    }
}
