/*
 * Maps a speech engine id to its display title. The three online providers take their id and title
 * from `OnlineVoiceProvider`, and four fixed ids have their own labels. Any other id, including an
 * empty one, falls back to "Android TTS".
 */
package ru.synelia.speech

fun speechEngineTitle(engine: String) = when (engine) {
    OnlineVoiceProvider.YANDEX.engineId -> OnlineVoiceProvider.YANDEX.title
    OnlineVoiceProvider.VOXCPM.engineId -> OnlineVoiceProvider.VOXCPM.title
    OnlineVoiceProvider.ELEVENLABS.engineId -> OnlineVoiceProvider.ELEVENLABS.title
    "archive.opus" -> "Готовый OGG"
    "synelia.tiny.voca" -> "Tiny · встроен"
    "ru.kost.ruvoice" -> "RuVoice FIFO"
    "com.google.android.tts" -> "Google TTS"
    else -> "Android TTS"
}
