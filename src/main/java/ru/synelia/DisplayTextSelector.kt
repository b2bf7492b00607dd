/*
 * Maps a Dialogue to its displayText as a CharSequence.
 */
package ru.synelia

import ru.synelia.core.Dialogue

internal object DisplayTextSelector : (Dialogue) -> CharSequence {
    override fun invoke(it: Dialogue) = it.displayText
}
