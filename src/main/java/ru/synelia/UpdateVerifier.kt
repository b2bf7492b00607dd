/*
 * Checks a downloaded APK against the installed app. The APK must have the same package name, a
 * version code equal to the expected one and above the current one, and the same set of signing
 * certificate digests. Each failure is thrown as an exception rather than returned, so callers
 * must treat any throw as a rejection.
 */
package ru.synelia

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

import ru.synelia.community.CommunityApi

object UpdateVerifier {
    @Throws(PackageManager.NameNotFoundException::class, IOException::class, NoSuchAlgorithmException::class)
    fun verifyPackage(context: Context, file: File, expected: Long, current: Long) {
        val manager = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val packageInfo = manager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: error("Не удалось прочитать APK")
        val installed = manager.getPackageInfo(context.packageName, flags)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        require(packageInfo.packageName == context.packageName) { "APK другого приложения" }
        // With expected 42 and current 41, only code 42 passes; if current is already 42, it
        // fails.
        require(code == expected && code > current) { "Неверный номер версии" }
        val packageSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.signingInfo!!.apkContentsSigners else @Suppress("DEPRECATION") packageInfo.signatures!!
        val installedSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.signingInfo!!.apkContentsSigners else @Suppress("DEPRECATION") installed.signatures!!
        val available = packageSigners.map { CommunityApi.sha(it.toByteArray()) }.toSet()
        val existing = installedSigners.map { CommunityApi.sha(it.toByteArray()) }.toSet()
        // Because sets are compared, order does not matter, but an extra or missing signer on
        // either side fails.
        require(available == existing) { "Подпись APK не совпадает с установленным Титриком" }
    }
}
