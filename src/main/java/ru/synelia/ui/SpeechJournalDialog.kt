/*
 * The speech journal: every accepted line with its state, speaker, engine and timings, newest
 * first, updated while the dialog is open.
 */
package ru.synelia.ui

import android.app.Activity
import android.app.Dialog
import android.widget.ScrollView
import ru.synelia.speech.SpeechJournal

class SpeechJournalDialog(activity: Activity) : Dialog(activity) {
    private val lines = Ui.column(activity, 16)
    /**
     * One lambda instance is kept in a field, so the reference later passed to remove is the same
     * one given to observe. It moves each render onto the UI thread, whichever thread the journal
     * notifies from.
     */
    private val refresh = { activity.runOnUiThread(::render) }

    init {
        setTitle("Журнал озвучки")
        setContentView(ScrollView(activity).apply { setBackgroundColor(Ui.background); addView(lines) })
        // Any dismissal unregisters the refresh, so the journal stops redrawing a closed dialog.
        setOnDismissListener { SpeechJournal.remove(refresh) }
    }

    override fun show() {
        super.show()
        // The dialog subscribes only once it is on screen, and the dismiss listener undoes this.
        SpeechJournal.observe(refresh)
    }

    private fun render() {
        // Every notification rebuilds the whole list from the ledger rather than appending to it.
        lines.removeAllViews()
        // The ledger's history is reversed, so its last entry is listed first.
        val history = SpeechJournal.ledger.history().reversed()
        if (history.isEmpty()) lines.addView(Ui.text(context, "Пока ничего не озвучено", 14f, Ui.muted))
        history.forEach { line ->
            val who = line.speaker?.let { "$it: " }.orEmpty()
            val timing = listOfNotNull(line.generationMs?.let { "генерация ${it}мс" }, line.audioMs?.let { "звук ${it}мс" }).joinToString(" · ")
            // The spoken text is shown unless it is blank, in which case the raw text is shown.
            // The trim drops the trailing space left when there are no timings: engine "e", voice
            // "v" and no timings give "e v ".
            lines.addView(Ui.text(context, "#${line.id} · ${line.state.label}\n$who${line.spoken.ifBlank { line.text }}\n${line.engine} ${line.voice} $timing".trim(), 13f))
        }
    }
}
