/*
 * Splits one id into part ids and tracks them as a batch, so the parent id is reported once when
 * any part first starts and once when the last part finishes. Every part id maps to the same
 * Batch, whose pending set shrinks as parts complete.
 */
package ru.synelia.core

internal class UtteranceBatches {
    private data class Batch(
        val id: String,
        val pending: MutableSet<String>,
        var started: Boolean = false,
    )

    private val parts = mutableMapOf<String, Batch>()

    fun register(id: String, count: Int): List<String> {
        require(count > 0)
        /**
         * A single part reuses the parent id; id "a" with count 3 gives a/part-0, a/part-1,
         * a/part-2.
         */
        val utteranceIds = List(count) { index -> if (count == 1) id else "$id/part-$index" }
        val batch = Batch(id, utteranceIds.toMutableSet())
        utteranceIds.forEach { parts[it] = batch }
        return utteranceIds
    }

    fun contains(part: String?): Boolean = part != null && part in parts

    fun parent(part: String?): String? = part?.let { parts[it]?.id }

    fun started(part: String?): String? {
        val batch = part?.let { parts[it] } ?: return null
        if (batch.started) return null
        batch.started = true
        return batch.id
    }

    fun done(part: String?): String? {
        val batch = part?.let { parts.remove(it) } ?: return null
        batch.pending.remove(part)
        return batch.id.takeIf { batch.pending.isEmpty() }
    }

    fun clear() {
        parts.clear()
    }
}
