/*
 * Serves an in-memory audio byte array to Android media players through random-access reads.
 */
package ru.synelia.speech

import android.media.MediaDataSource

class OggDataSource(private val audio: ByteArray) : MediaDataSource() {
    /**
     * Reads are clamped to the array end, so asking for 32 bytes at position 90 of 100 returns 10;
     * a position outside the array returns -1.
     */
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int = when {
        size == 0 -> 0
        position < 0 || position >= audio.size -> -1
        else -> {
            val start = position.toInt()
            val count = minOf(size, audio.size - start)
            audio.copyInto(buffer, offset, start, start + count)
            count
        }
    }
    override fun getSize(): Long = audio.size.toLong()
    override fun close() = Unit
}
