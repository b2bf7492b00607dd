/*
 * Reads the named asset fully as UTF-8 text, closing the reader even if reading fails.
 */
package ru.synelia

import java.io.BufferedReader

internal class AssetTextReader(private val activity: VoiceSettingsActivity) : (String) -> CharSequence {
    override fun invoke(it: String) = activity.assets.open(it).bufferedReader().use(BufferedReader::readText)
}
