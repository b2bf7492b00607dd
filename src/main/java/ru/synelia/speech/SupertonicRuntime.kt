/*
 * Exposes a speech engine that is never available. The flags are false and the counts zero.
 * `prepare` and `render` report an `UnsupportedOperationException` through their callbacks right
 * away, and `unload` does nothing.
 */
package ru.synelia.speech

import android.content.Context
import ru.synelia.core.SpeechPart

object SupertonicRuntime {
    const val available = false
    const val SAMPLE_RATE = 44100
    const val loaded = false
    const val workerCount = 0

    fun prepare(context: Context, done: (Throwable) -> Unit) =
        done(UnsupportedOperationException("Supertonic удалён из мобильной сборки"))

    fun render(
        context: Context,
        text: String,
        sid: Int,
        speed: Float,
        steps: Int,
        active: () -> Boolean,
        done: (RenderedSpeech) -> Unit,
        failed: (Throwable) -> Unit,
        started: (Int) -> Unit = {},
        parts: List<SpeechPart>? = null
    ): () -> Unit {
        failed(UnsupportedOperationException("Supertonic удалён из мобильной сборки"))
        // The returned cancel action does nothing, since no render was ever started.
        return {}
    }

    fun unload() = Unit
}
