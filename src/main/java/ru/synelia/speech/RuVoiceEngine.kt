/*
 * Detects an installed TTS engine by package name, picks a default voice for a role, and maps
 * voice names to Russian display labels.
 */
package ru.synelia.speech

import android.content.Context
import android.content.Intent
import ru.synelia.core.VoiceRole

object RuVoiceEngine {
    const val PACKAGE = "ru.example.ruvoice"
    const val DOWNLOAD = "https://ruvoice.example/releases/download/v1.1.3/ruvoice-tts-1.1.3.apk"
    fun installed(context: Context) = hasEngine(context, PACKAGE)
    /**
     * Matches the package names of services that answer the TTS_SERVICE intent.
     */
    fun hasEngine(context: Context, name: String) =
        context.packageManager.queryIntentServices(Intent("android.intent.action.TTS_SERVICE"), 0)
            .any { it.serviceInfo.packageName == name }
    fun defaultVoice(role: VoiceRole, names: List<String>): String? {
        // Female roles prefer xenia and all other roles eugene; the "-ru" name wins over the bare
        // one, and null results if neither is present.
        val preferred = if (role == VoiceRole.FEMALE) "xenia" else "eugene"
        return names.firstOrNull { it == "$preferred-ru" } ?: names.firstOrNull { it == preferred }
    }
    /**
     * Unknown names are shown as they are.
     */
    fun label(name: String) = when (name) {
        "eugene", "eugene-ru" -> "Евгений · Silero"
        "kseniya", "kseniya-ru" -> "Ксения 2 · Silero"
        "xenia", "xenia-ru" -> "Ксения · Silero"
        "aidar", "aidar-ru" -> "Айдар · Silero"
        "baya", "baya-ru" -> "Бая · Silero"
        else -> name
    }
}
