/*
 * Maps a PaddleLine to its text as a CharSequence.
 */
package ru.synelia

import ru.synelia.ocr.PaddleLine

internal object RawLineText : (PaddleLine) -> CharSequence {
    override fun invoke(it: PaddleLine) = it.text
}
