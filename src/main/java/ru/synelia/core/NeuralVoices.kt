package ru.synelia.core

object NeuralVoices {
    const val COUNT = 11
    const val TREVOR = 10

    val ids = 0 until COUNT

    fun label(sid: Int): String = when (sid) {
        in 0..4 -> "Женский ${sid + 1} · Supertonic"
        in 5..9 -> "Мужской ${sid - 4} · Supertonic"
        TREVOR -> "Тревор Филипс · Supertonic"
        else -> "Неизвестный голос"
    }
}
