/*
 * Loads an ONNX speech model, an ONNX stress model and a Python text frontend, then turns speech
 * parts into 16-bit mono PCM at 24 kHz. All work runs on one single-thread executor, so the
 * mutable fields are read and written only from that thread. prepare, render and inspectFrontend
 * each queue a task that first calls load, which does nothing once a model is set. render asks the
 * frontend to encode each text part into token and stress chunks, runs infer on each chunk,
 * generates a tone for beeps and joins the results. The frontend is given an AccentBridge,
 * wrapping the stress model, through its configure call.
 */
package ru.synelia.speech

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.os.SystemClock
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import org.json.JSONArray
import org.json.JSONObject
import ru.synelia.core.SpeechPart
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.security.MessageDigest
import java.util.Random
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ln

internal object TinyRuntime {
    const val SAMPLE_RATE = 24_000

    /**
     * Tasks run one at a time in submission order, so the fields below need no locking as long as
     * they are touched only inside worker tasks.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "synelia-tiny-inference") }
    private val environment by lazy { OrtEnvironment.getEnvironment() }
    /**
     * The frontend and both session fields are assigned together at the end of a successful load
     * and stay null until then.
     */
    private var frontend: PyObject? = null
    private var model: OrtSession? = null
    private var accent: OrtSession? = null
    private var noise = FloatArray(0)
    /**
     * Stays at 3000 until load reads max_frames from the config; infer rejects any chunk whose
     * summed durations exceed it.
     */
    private var maxFrames = 3000L

    /**
     * Load errors are passed to done rather than thrown; done is invoked on the worker thread with
     * null on success.
     */
    fun prepare(context: Context, done: (Throwable?) -> Unit) {
        worker.execute { done(runCatching { load(context) }.exceptionOrNull()) }
    }

    /**
     * The options object is closed by use once the session has been created from the file path.
     */
    private fun session(path: File): OrtSession = OrtSession.SessionOptions().use { options ->
        options.setIntraOpNumThreads(2)
        options.setInterOpNumThreads(1)
        options.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL)
        environment.createSession(path.absolutePath, options)
    }

    /**
     * model is assigned last, so a load that throws leaves it null and the next call retries from
     * the start. Both sessions are closed on failure, but Python stays started and configure stays
     * applied.
     */
    private fun load(context: Context) {
        if (model != null) return
        val config = JSONObject(
            context.assets.open("tiny/model.json").bufferedReader().use { it.readText() },
        )
        val recognizer = session(assetFile(context, "model.onnx"))
        var stress: OrtSession? = null
        try {
            stress = session(assetFile(context, "accent.onnx"))
            if (!Python.isStarted()) Python.start(AndroidPlatform(context.applicationContext))
            val bridge = Python.getInstance().getModule("synelia_tiny.bridge")
            bridge.callAttr("configure", AccentBridge(stress))
            maxFrames = config.getLong("max_frames")
            // Fixed seed keeps the noise input identical between runs.
            val random = Random(0)
            // The noise buffer covers the longest allowed output; with a hop of 300 and 3000
            // frames it holds 900000 samples.
            val samples = config.getInt("hop") * maxFrames.toInt()
            noise = FloatArray(samples) { random.nextGaussian().toFloat() }
            frontend = bridge
            accent = stress
            model = recognizer
        } catch (error: Throwable) {
            recognizer.close()
            stress?.close()
            throw error
        }
    }

    // Copies an asset into private storage, reusing an existing copy whose SHA-256 matches.
    private fun assetFile(context: Context, name: String): File {
        // Extracted models are kept under noBackupFilesDir in a fixed subfolder.
        val directory = File(context.noBackupFilesDir, "tiny-voca-v1").apply { mkdirs() }
        val target = File(directory, name)
        val expected = JSONObject(
            context.assets.open("tiny/hashes.json").bufferedReader().use { it.readText() },
        ).getString(name)
        // An existing copy is reused only when its hash matches the entry in hashes.json;
        // getString throws if the asset has no entry.
        if (target.isFile && target.digest() == expected) return target

        // The copy is written and synced under a temporary name and renamed only after its hash
        // checks out, so the target name never holds a partial file.
        val temporary = File(directory, "$name.tmp")
        temporary.outputStream().use { output ->
            context.assets.open("tiny/$name").use { input -> input.copyTo(output) }
            output.fd.sync()
        }
        check(temporary.digest() == expected) { "Повреждён файл Tiny: $name" }
        check(temporary.renameTo(target)) { "Не удалось сохранить модель Tiny" }
        return target
    }

    private fun File.digest(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().buffered().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Formats each byte as two lowercase hex digits, giving 64 characters for SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * All callbacks run on the worker thread. active is checked before the load, before each part
     * and before each chunk; once it returns false the task returns without calling done or
     * failed. started fires only after loading succeeds.
     */
    fun render(
        context: Context,
        voice: String,
        parts: List<SpeechPart>,
        speed: Float = 1f,
        pitch: Float = 1f,
        active: () -> Boolean,
        started: () -> Unit,
        done: (RenderedSpeech) -> Unit,
        failed: (Throwable) -> Unit,
    ) {
        worker.execute {
            try {
                if (!active()) return@execute
                load(context)
                started()
                val start = SystemClock.elapsedRealtime()
                val chunks = mutableListOf<ShortArray>()
                var samples = 0
                var phonemes = 0
                var frontendMs = 0L
                parts.forEach { part ->
                    if (!active()) return@execute
                    if (part == SpeechPart.Beep) {
                        // 140 ms tone at 660 Hz with 10 ms fade-in and fade-out.
                        val beepSamples = 3360
                        // fade rises over the first 240 samples and falls over the last 240,
                        // capped at 1; at index 120 it is 0.5. The peak is about 3932.
                        val beep = ShortArray(beepSamples) { index ->
                            val fade = minOf(1.0, minOf(index / 240.0, (beepSamples - index) / 240.0))
                            (kotlin.math.sin(2.0 * Math.PI * 660.0 * index / SAMPLE_RATE) * Short.MAX_VALUE * 0.12 * fade).toInt().toShort()
                        }
                        chunks += beep
                        samples += beep.size
                        return@forEach
                    }
                    val frontendStart = SystemClock.elapsedRealtime()
                    // encode returns a JSON list of objects, each holding matching tokens and
                    // stress arrays; every object is rendered separately. Any part that is not
                    // Beep is cast to Text.
                    val encoded = JSONArray(
                        checkNotNull(frontend)
                            .callAttr("encode", (part as SpeechPart.Text).value).toString(),
                    )
                    frontendMs += SystemClock.elapsedRealtime() - frontendStart
                    for (index in 0 until encoded.length()) {
                        if (!active()) return@execute
                        val item = encoded.getJSONObject(index)
                        val tokenArray = item.getJSONArray("tokens")
                        val tokens = LongArray(tokenArray.length()) { tokenArray.getLong(it) }
                        val stressArray = item.getJSONArray("stress")
                        val stress = LongArray(stressArray.length()) { stressArray.getLong(it) }
                        phonemes += tokens.size
                        val rendered = infer(tokens, stress, voice, speed, pitch)
                        chunks += rendered
                        samples += rendered.size
                    }
                }
                // A beep alone passes this check, but text that encodes to no chunks throws.
                check(samples > 0) { "В реплике нет произносимого текста" }
                if (!active()) return@execute
                // Chunks are copied back to back in render order into one buffer of the summed
                // length.
                val pcm = ShortArray(samples)
                var offset = 0
                chunks.forEach { chunk ->
                    chunk.copyInto(pcm, offset)
                    offset += chunk.size
                }
                val elapsed = SystemClock.elapsedRealtime() - start
                SpeechDiagnostics.record(
                    context,
                    "tiny_synthesis",
                    detail = "frontend_ms=$frontendMs total_ms=$elapsed phonemes=$phonemes chunks=${chunks.size}",
                )
                done(RenderedSpeech(pcm, samples, SAMPLE_RATE, elapsed))
            } catch (error: Throwable) {
                // Errors are dropped when the request is no longer active.
                if (active()) failed(error)
            }
        }
    }

    private fun infer(
        tokens: LongArray,
        stress: LongArray,
        voice: String,
        speed: Float,
        pitch: Float,
    ): ShortArray {
        // F maps to voice id 0 and M to 1.
        require(voice == "F" || voice == "M")
        val recognizer = checkNotNull(model)
        val inputs = mutableMapOf<String, OnnxTensor>()
        try {
            // tokens and stress share the shape [1, n], so the frontend must return equal lengths
            // for both.
            val shape = longArrayOf(1, tokens.size.toLong())
            inputs["tokens"] = OnnxTensor.createTensor(environment, LongBuffer.wrap(tokens), shape)
            inputs["stress"] = OnnxTensor.createTensor(environment, LongBuffer.wrap(stress), shape)
            inputs["voice"] = OnnxTensor.createTensor(environment, LongBuffer.wrap(longArrayOf(if (voice == "F") 0L else 1L)), longArrayOf(1))
            inputs.putScalar("speed", speed)
            // The model gets the natural log of pitch, so 1 gives a shift of 0 and 2 gives about
            // 0.693; zero or negative pitch yields infinity or NaN.
            inputs.putScalar("pitch_shift", ln(pitch))
            inputs.putScalar("pitch_range", 1f)
            // The fixed noise tensor is passed only when the model declares a noise input.
            if ("noise" in recognizer.inputNames) {
                inputs["noise"] = OnnxTensor.createTensor(environment, FloatBuffer.wrap(noise), longArrayOf(1, noise.size.toLong()))
            }
            recognizer.run(inputs).use { result ->
                if (result.size() > 1) {
                    val durations = when (val value = result[1].value) {
                        is LongArray -> value.sum()
                        is Array<*> -> (value.firstOrNull() as? LongArray)?.sum() ?: 0L
                        else -> 0L
                    }
                    check(durations <= maxFrames) { "Слишком длинный фрагмент Tiny" }
                }
                @Suppress("UNCHECKED_CAST")
                val samples = (result[0].value as Array<FloatArray>)[0]
                check(samples.isNotEmpty() && samples.all { it.isFinite() }) { "Tiny вернул некорректный звук" }
                val peak = samples.maxOf { abs(it) }
                // Only loud output is scaled down: a peak of 1.98 gives a gain of 0.5, while a
                // peak of 0.8 keeps a gain of 1.
                val gain = if (peak > 0.99f) 0.99f / peak else 1f
                // Samples are scaled to the short range and clamped to ±32767.
                return ShortArray(samples.size) { index -> (samples[index] * gain * Short.MAX_VALUE).toInt().coerceIn(-32767, 32767).toShort() }
            }
        } finally {
            // Every tensor created so far is closed, even when creation or run throws partway.
            inputs.values.forEach { it.close() }
        }
    }

    private fun MutableMap<String, OnnxTensor>.putScalar(name: String, value: Float) {
        this[name] = OnnxTensor.createTensor(environment, FloatBuffer.wrap(floatArrayOf(value)), longArrayOf(1))
    }

    /**
     * Returns the raw string from encode for inspection; done receives either that string or the
     * error, never both.
     */
    internal fun inspectFrontend(context: Context, text: String, done: (String?, Throwable?) -> Unit) {
        worker.execute {
            try {
                load(context)
                done(checkNotNull(frontend).callAttr("encode", text).toString(), null)
            } catch (error: Throwable) {
                done(null, error)
            }
        }
    }

    /**
     * Places a stress mark in a single word using the stress model. Vocabulary indices follow list
     * order: [pad] is 0, [unk] is 1, [bos] is 2, [eos] is 3, and the Cyrillic letters start at 12.
     */
    class AccentBridge(private val session: OrtSession) {
        private val vocabulary = listOf(
            "[pad]", "[unk]", "[bos]", "[eos]", "'", "-", ".", "?", "`", "c", "e", "\u0301",
        ) + "абвгдежзийклмнопрстуфхцчшщъыьэюяё".map { it.toString() }
        private val ids = vocabulary.withIndex().associate { it.value to it.index.toLong() }
        private val vowels = "аеёиоуыэюя"

        fun accent(word: String): String {
            // Words over 58 characters or with no lowercase vowel come back unchanged. Uppercase
            // letters map to [unk].
            if (word.length > 58 || word.none { it in vowels }) return word
            val tokens = longArrayOf(2) +
                word.map { ids[it.toString()] ?: 1L }.toLongArray() +
                longArrayOf(3)
            // The input is [bos], one id per character, then [eos], so its length is the word
            // length plus 2; the input tensor is closed by use.
            OnnxTensor.createTensor(environment, LongBuffer.wrap(tokens), longArrayOf(1, tokens.size.toLong())).use { input ->
                val inputs = mutableMapOf<String, OnnxTensor>("input_ids" to input)
                // The optional masks are built only for inputs the model declares: attention is
                // all ones and token types are all zeros.
                val attention = if ("attention_mask" in session.inputNames) {
                    OnnxTensor.createTensor(environment, LongBuffer.wrap(LongArray(tokens.size) { 1L }), longArrayOf(1, tokens.size.toLong()))
                } else null
                val types = if ("token_type_ids" in session.inputNames) {
                    OnnxTensor.createTensor(environment, LongBuffer.wrap(LongArray(tokens.size)), longArrayOf(1, tokens.size.toLong()))
                } else null
                try {
                    attention?.let { inputs["attention_mask"] = it }
                    types?.let { inputs["token_type_ids"] = it }
                    // Fails before running if the model declares any input that was not built
                    // here.
                    check(inputs.keys.containsAll(session.inputNames)) {
                        "Не переданы все входы модели ударений Tiny"
                    }
                    session.run(inputs).use { result ->
                        @Suppress("UNCHECKED_CAST")
                        val logits = (result[0].value as Array<Array<FloatArray>>)[0]
                        // Picks the vowel with the highest softmax probability of the stressed class;
                        // logits are shifted by one for the leading [bos] token.
                        val selected = word.indices
                            .filter { word[it] in vowels }
                            .maxByOrNull { index ->
                                val row = logits[index + 1]
                                val base = row[1]
                                // 1 divided by the sum of exp(x − row[1]) equals the softmax
                                // probability of class 1; for the row [0, 2] it is about 0.88.
                                1.0 / row.sumOf { kotlin.math.exp((it - base).toDouble()) }
                            }
                        // The plus sign is inserted before the chosen vowel, so index 1 in "мама"
                        // gives "м+ама"; with no vowel found, the word comes back unchanged.
                        return selected?.let { word.take(it) + "+" + word.drop(it) } ?: word
                    }
                } finally {
                    types?.close()
                    attention?.close()
                }
            }
        }
    }
}
