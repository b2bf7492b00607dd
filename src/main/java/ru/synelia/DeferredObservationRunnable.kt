/*
 * Holds an observation together with its timing, coordinates, text and label, and passes them all
 * to MainActivity.runDeferred when run.
 */
package ru.synelia

import ru.synelia.core.Observation

class DeferredObservationRunnable(val activity: MainActivity, val timeMs: Long, val observation: Observation, val durationMs: Long, val startX: Int, val startY: Int, val endX: Int, val endY: Int, val text: String, val label: String) : Runnable {
    override fun run() {
        MainActivity.runDeferred(activity, timeMs, observation, durationMs, startX, startY, endX, endY, text, label)
    }
}
