/*
 * Fetches the update feed over HTTP and parses the body as a JSON object. Only a direct 200 reply
 * is accepted, the body is capped in size before being decoded as UTF-8, and the connection is
 * closed in finally whether reading or parsing succeeds or throws.
 */
package ru.synelia

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

object UpdateSource {
    const val API = "https://app.example/api/v1"
    const val FEED = "$API/updates/android"
    const val APK = "$API/updates/android/apk"
    @Throws(IOException::class, JSONException::class)
    fun fetch(): JSONObject {
        val connection = URL(FEED).openConnection() as HttpURLConnection
        // With redirects off, a 3xx reply reaches the status check below and fails it.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 12_000; connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        return try {
            check(connection.responseCode == 200) { "Сервер обновлений недоступен (${connection.responseCode})" }
            val body = connection.inputStream.use { input ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(4 * 1024); var read: Int
                    while (input.read(buffer).also { read = it } >= 0) {
                        // The check runs before each write, so a 65536-byte body passes but one
                        // more byte throws IllegalStateException.
                        check(output.size() + read <= 64 * 1024) { "Слишком большой ответ сервера обновлений" }
                        output.write(buffer, 0, read)
                    }
                }.toByteArray()
            }
            JSONObject(String(body, Charsets.UTF_8))
        } finally { connection.disconnect() }
    }
}
