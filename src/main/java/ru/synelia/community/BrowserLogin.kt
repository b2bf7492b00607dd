/*
 * Builds a hashed device identifier for browser sign-in and checks that a returned link has an
 * accepted shape and carries exactly the expected state. The two functions share no state.
 */
package ru.synelia.community

import android.content.Context
import android.net.Uri
import android.provider.Settings
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object BrowserLogin {
    private const val RETURN_HOST = "synelia.ru"
    private const val RETURN_PATH = "/auth/return"

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun installation(context: Context): String {
        // A missing or blank ANDROID_ID throws IllegalArgumentException, which is not among the
        // declared exceptions.
        val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Не удалось определить устройство для входа")

        // The prefixed text is UTF-8 encoded before CommunityApi.sha, so the same ANDROID_ID
        // always yields the same result.
        return CommunityApi.sha("synelia-device-v1:$raw".toByteArray(Charsets.UTF_8))
    }

    fun validReturn(uri: Uri, expected: String?): Boolean {
        // A null or blank expected state rejects every link.
        if (expected.isNullOrBlank()) return false

        val universal = uri.scheme == "https" &&
            uri.host == RETURN_HOST &&
            uri.path == RETURN_PATH
        val fallback = uri.scheme == "synelia" &&
            uri.host == "community" &&
            (uri.path.orEmpty() in setOf("", "/"))
        // Requiring exactly one state parameter rejects links that repeat it, so getQueryParameter
        // cannot pick among several values.
        val safeEnvelope = (universal || fallback) &&
            uri.userInfo == null &&
            uri.port == -1 &&
            uri.fragment == null &&
            uri.getQueryParameters("state").size == 1
        if (!safeEnvelope) return false

        val actual = uri.getQueryParameter("state") ?: return false
        // MessageDigest.isEqual compares the bytes without stopping early at the first difference.
        return MessageDigest.isEqual(
            actual.toByteArray(Charsets.UTF_8),
            expected.toByteArray(Charsets.UTF_8),
        )
    }
}
