/*
 * Describes a normalized rectangle that is valid inside the unit square, at least 0.03 wide and
 * tall.
 */
package ru.synelia.core

data class Region(
    val left: Float = 0.08f,
    val top: Float = 0.68f,
    val right: Float = 0.92f,
    val bottom: Float = 0.94f,
) {
    val isValid: Boolean
        get() = left >= 0f && top >= 0f && right <= 1f && bottom <= 1f &&
            right - left >= .03f && bottom - top >= .03f
}
