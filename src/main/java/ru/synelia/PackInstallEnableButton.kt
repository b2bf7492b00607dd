/*
 * Re-enables the given button when invoked, with no other effect.
 */
package ru.synelia

import android.widget.Button

internal class PackInstallEnableButton(private val button: Button) : () -> Unit {
    override fun invoke() {
        button.isEnabled = true
    }
}
