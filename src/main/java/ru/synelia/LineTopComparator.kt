/*
 * Orders PaddleLine entries by ascending top; equal tops compare as zero.
 */
package ru.synelia

import ru.synelia.ocr.PaddleLine

class LineTopComparator : Comparator<PaddleLine> {
    override fun compare(first: PaddleLine, second: PaddleLine) = compareValues(first.top, second.top)
}
