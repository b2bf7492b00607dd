/*
 * Holds one process-wide phrase ledger timed by `elapsedRealtime` and passes each ledger change on
 * to every registered listener.
 */
package ru.synelia.speech

import android.os.SystemClock
import ru.synelia.core.SpeechLedger

object SpeechJournal {
    val ledger = SpeechLedger(SystemClock::elapsedRealtime)
    private val listeners = LinkedHashSet<() -> Unit>()

    init {
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        ledger.changed = { listeners.toList().forEach { it() } }
    }

    fun observe(listener: () -> Unit) {
        listeners += listener
        // Calls the new listener at once so it sees the current state without waiting for a
        // change. Re-adding the same listener does not register it twice.
        listener()
    }

    fun remove(listener: () -> Unit) {
        listeners -= listener
    }
}
