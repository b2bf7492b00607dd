/*
 * Callers of call block on a single-thread executor whose thread, created on first use, sets its
 * priority and OpenMP environment before running tasks, so native code started there sees those
 * settings. Results come back directly, and a task's own exception is rethrown unwrapped.
 */
package ru.synelia.ocr

import android.os.Process
import android.system.Os
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * Routes every native OCR operation through one named worker thread, with OpenMP kept passive
 * and BLOCKTIME explicitly at zero.
 */
internal object NativeOcrWorker {
    @Volatile
    private var thread: Thread? = null

    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
            Os.setenv("OMP_WAIT_POLICY", "PASSIVE", true)
            Os.setenv("KMP_BLOCKTIME", "0", true)
            Os.setenv("KMP_AFFINITY", "disabled", true)
            runnable.run()
        }, "synelia-native-ocr").also {
            thread = it
        }
    }

    fun <T> call(block: () -> T): T {
        // Runs inline on the worker itself, because waiting on its own queue from that thread
        // would never finish.
        if (Thread.currentThread() === thread) return block()
        return try {
            executor.submit(Callable { block() }).get()
        } catch (error: ExecutionException) {
            throw error.cause ?: error
        } catch (error: InterruptedException) {
            // Restores the interrupt flag that get cleared before rethrowing.
            Thread.currentThread().interrupt()
            throw IllegalStateException("OCR interrupted", error)
        }
    }
}
