/*
 * Enumerates online voice services with an id and a title; engineId appends ".live" to the id.
 */
package ru.synelia.speech

enum class OnlineVoiceProvider(val id: String, val title: String) {
    ELEVENLABS("elevenlabs", "ElevenLabs"),
    YANDEX("yandex", "Яндекс SpeechKit"),
    VOXCPM("voxcpm", "VoxCPM2 · пробный голос");
    val engineId get() = "$id.live"
}
