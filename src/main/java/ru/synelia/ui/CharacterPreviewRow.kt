/*
 * Shows a horizontal row of square character avatars sized to fit the row's measured width. The
 * children are rebuilt inside onMeasure whenever that width changes, and then the normal
 * measurement runs. Characters that don't fit are summarized by a trailing "+N" counter.
 */
package ru.synelia.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import ru.synelia.core.CharacterProfile

class CharacterPreviewRow(
    context: Context,
    private val characters: List<CharacterProfile>,
) : LinearLayout(context) {
    /**
     * Holds the width the children were last built for. It starts at -1 so the first measure
     * always builds them, and later passes with the same width reuse the existing children.
     */
    private var renderedWidth = -1

    init {
        orientation = HORIZONTAL
        contentDescription = "Персонажей: ${characters.size}"
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        if (width != renderedWidth) {
            renderedWidth = width
            removeAllViews()
            // The item size is capped at the available width so that at least one item fits. It is
            // kept at 1 or more, so a width of 0 still gives a positive divisor below.
            val size = minOf(Ui.dp(context, 34), width).coerceAtLeast(1)
            val gap = Ui.dp(context, 6)
            // Fitting n items takes n*size + (n-1)*gap, which gives this formula. For example,
            // with width 200, size 34 and gap 6, the result is 206 / 40 = 5 slots.
            val maxVisible = ((width + gap) / (size + gap)).coerceAtLeast(1)
            // One slot is reserved for the "+N" counter when not all characters fit
            val visibleCount = if (characters.size <= maxVisible) {
                characters.size
            } else {
                (maxVisible - 1).coerceAtLeast(0)
            }
            characters.take(visibleCount).forEach { character ->
                addView(
                    CharacterAvatar(context, true).also { it.bind(character) },
                    LinearLayout.LayoutParams(size, size).apply {
                        // Only items after the first get a start margin, so gaps fall strictly
                        // between items, as the slot formula assumes.
                        if (childCount > 0) marginStart = gap
                    },
                )
            }
            if (visibleCount < characters.size) {
                addView(
                    Ui.text(context, "+${characters.size - visibleCount}", 12f, Ui.purple, true).apply {
                        gravity = Gravity.CENTER
                        contentDescription = "Ещё персонажей: ${characters.size - visibleCount}"
                        background = Ui.background(context, Ui.elevated, 1000, true)
                    },
                    LinearLayout.LayoutParams(size, size).apply {
                        if (childCount > 0) marginStart = gap
                    },
                )
            }
        }
        // This must run after the children are rebuilt so that the new children are the ones
        // measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
