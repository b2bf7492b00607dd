/*
 * Two voice roles, each carrying a Russian display title.
 */
package ru.synelia.core

enum class VoiceRole(val title: String) {
    FEMALE("Женский"),
    MALE("Мужской"),
}
