/*
 * Ways to handle matched words, each with a Russian display label.
 */
package ru.synelia.core

enum class CensorMode(val title: String) {
    OFF("Выключена"),
    BEEP("Запикать"),
    REPLACE("Слово «чёрт»"),
    SKIP("Пропустить")
}
