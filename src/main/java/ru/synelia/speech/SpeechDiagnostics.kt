/*
 * Records speech events as JSON lines and assembles a full diagnostic report. Each `record` call
 * builds one entry and hands it to `LiveSpeechDiagnostics`. It then keeps the serialized line in a
 * 500-entry in-memory ring and appends it to a trace file on one background thread. `report` reads
 * that ring, both trace files, the phrase ledger, the camera OCR history, the preferences and
 * device facts, and returns them as one indented JSON string. `runId` is stamped on every entry
 * and on the report, so lines from different process runs can be told apart.
 */
package ru.synelia.speech

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import ru.synelia.core.DialogueParser
import ru.synelia.core.Observation
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.Executors
import org.json.JSONObject

object SpeechDiagnostics {
    /**
     * A single worker thread runs the appends and the file rotation in submission order, so trace
     * lines never interleave. It is a daemon thread, so it never keeps the process alive.
     */
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "synelia-diagnostics").apply { isDaemon = true }
    }
    /**
     * Holds the serialized entries newest-last. Every read and write synchronizes on the deque
     * itself, because `record` and `report` can run on different threads.
     */
    private val recent = ArrayDeque<String>()
    /**
     * Joins the process id with the time since boot, so two runs of the app writing to the same
     * trace file get different ids.
     */
    private val runId = "${android.os.Process.myPid()}-${SystemClock.elapsedRealtime()}"

    fun record(
        context: Context,
        event: String,
        id: String = "",
        detail: String = "",
        text: String? = null
    ) {
        // Detail is cut to 200 characters and text to 450 characters, which bounds the size of
        // each line on disk and in the ring.
        val entry = JSONObject()
            .put("at_ms", SystemClock.elapsedRealtime())
            .put("event", event)
            .put("id", id)
            .put("detail", detail.take(200))
            .put("run", runId)
        // The "text" key is present only when text is non-null. An empty string is still written.
        if (text != null) entry.put("text", text.take(450))
        // The live view receives the entry before it is serialized for the ring and the file.
        LiveSpeechDiagnostics.record(entry)
        val line = entry.toString()
        synchronized(recent) {
            recent.addLast(line)
            // Evicts from the front until 500 entries remain. For example, the 501st call drops
            // the oldest line.
            while (recent.size > 500) recent.removeFirst()
        }
        // Only the application context is captured by the background task, so a caller's Activity
        // is not retained.
        val app = context.applicationContext
        writer.execute {
            try {
                Log.d("SyneliaSpeech", line)
                val file = File(app.filesDir, "speech-trace.jsonl")
                // The size check runs before the append, so the current file can pass 524288 bytes
                // by one line. The next call then moves it to the previous file, replacing the
                // older one, so at most two trace files exist.
                if (file.length() > 512 * 1024) {
                    val previous = File(app.filesDir, "speech-trace-previous.jsonl")
                    previous.delete()
                    file.renameTo(previous)
                }
                file.appendText("$line\n")
            } catch (error: Exception) {
                Log.w("SyneliaSpeech", "Cannot save diagnostics", error)
            }
        }
    }

    /**
     * Reads each trace file whole; a missing file contributes empty content rather than failing.
     */
    fun report(context: Context): String {
        val preferences = VoicePreferences(context)
        // Copies the ring under the lock so the JSON below is built without holding it.
        val ring = synchronized(recent) { recent.toList() }
        // The older file is listed first, so the two contents read in chronological order.
        val files = listOf("speech-trace-previous.jsonl", "speech-trace.jsonl").map { name ->
            val file = File(context.filesDir, name)
            JSONObject()
                .put("name", name)
                .put("content", if (file.exists()) file.readText() else "")
        }
        val health = SpeechJournal.ledger.snapshot()
        val phrases = SpeechJournal.ledger.history().map { phrase ->
            JSONObject()
                .put("id", phrase.id)
                .put("text", phrase.text)
                .put("spoken", phrase.spoken)
                .put("speaker", phrase.speaker)
                .put("game_id", phrase.gameId)
                .put("state", phrase.state.name)
                .put("accepted_at_ms", phrase.acceptedAt)
                .put("submit_at_ms", phrase.generationAt)
                .put("play_at_ms", phrase.playbackAt)
                .put("finished_at_ms", phrase.finishedAt)
                .put("ocr_ms", phrase.ocrMs)
                .put("ocr_confidence", phrase.ocrConfidence)
                .put("confirmation_ms", phrase.confirmationMs)
                .put("generation_ms", phrase.generationMs)
                .put("engine", phrase.engine)
                .put("voice", phrase.voice)
                .put("rate", phrase.rate)
                .put("repeat_of", phrase.repeatOf)
                .put("occurrence", phrase.occurrence)
                .put("detail", phrase.detail)
        }
        // Only Text and Uncertain observations carry text and confidence. Any other kind yields ""
        // and 0.
        val ocr = CameraJournal.recognition.history().map { frame ->
            val text = when (val observation = frame.observation) {
                is Observation.Text -> observation.dialogue.displayText
                is Observation.Uncertain -> observation.text
                else -> ""
            }
            val confidence = when (val observation = frame.observation) {
                is Observation.Text -> observation.confidence
                is Observation.Uncertain -> observation.confidence
                else -> 0
            }
            // For Uncertain frames the block texts come from re-parsing the raw text with
            // `DialogueParser`, because such frames have no parsed blocks.
            JSONObject()
                .put("at_ms", frame.at)
                .put("kind", frame.observation.javaClass.simpleName)
                .put("text", text)
                .put("raw", frame.raw)
                .put("confidence", confidence)
                .put("ocr_ms", frame.ocrMs)
                .put("decision", frame.evidence.decision.name)
                .put("reason", frame.evidence.reason)
                .put("votes", frame.evidence.votes)
                .put("required", frame.evidence.required)
                .put("filter", frame.filterInfo)
                .put("dialogue_blocks", frame.dialogueBlocks)
                .put("new_dialogues", frame.newDialogues)
                .put("retained_dialogues", frame.retainedDialogues)
                .put("block_texts", org.json.JSONArray(when (val o = frame.observation) {
                    is Observation.Text -> o.blocks.map { it.displayText }
                    is Observation.Uncertain -> DialogueParser.blocks(o.text).map { it.displayText }
                    else -> emptyList<String>()
                }))
        }
        // The submission lanes equal the neural worker count only in neural mode, otherwise 1. The
        // rate is read straight from the "synelia" preferences with a default of 1. Ring lines are
        // parsed back into objects so they nest as JSON rather than as escaped strings.
        return JSONObject()
            .put("version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("run", runId)
            .put("camera_zoom", CameraJournal.zoomRatio)
            .put("censorship", preferences.censorMode.name)
            .put("repeat_block_seconds", preferences.repeatCooldownSeconds)
            .put("camera_diagnostics", CameraJournal.text(context))
            .put("phrases", org.json.JSONArray(phrases))
            .put("ocr_history", org.json.JSONArray(ocr))
            .put("parallel_generators", preferences.neuralWorkers)
            .put("effective_submission_lanes", if (preferences.neural) preferences.neuralWorkers else 1)
            .put(
                "queue_totals",
                JSONObject()
                    .put("accepted", health.accepted)
                    .put("done", health.done)
                    .put("pending", health.pending)
                    .put("errors", health.errors)
                    .put("cancelled", health.cancelled)
            )
            .put("android_api", Build.VERSION.SDK_INT)
            .put("abi", Build.SUPPORTED_ABIS.firstOrNull())
            .put("mode", if (preferences.neural) "neural" else "android")
            .put("tts_engine", preferences.enginePackage)
            .put("rate", context.getSharedPreferences("synelia", Context.MODE_PRIVATE).getFloat("rate", 1f))
            .put("recent", org.json.JSONArray(ring.map(::JSONObject)))
            .put("files", org.json.JSONArray(files))
            .toString(2)
    }
}
