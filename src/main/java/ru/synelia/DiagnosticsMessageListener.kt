/*
 * Forwards diagnostics messages to the settings screen's live refresh, dropping any message that
 * arrives after the activity has closed.
 */
package ru.synelia

import android.widget.Button
import android.widget.TextView

internal class DiagnosticsMessageListener(private val activity: VoiceSettingsActivity, private val toggle: Button, private val detail: TextView) : (String) -> Unit {
    override fun invoke(message: String) {
        if (!activity.closed) activity.refreshLive(toggle, detail, message)
    }
}
