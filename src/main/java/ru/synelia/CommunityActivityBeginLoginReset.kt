/*
 * Callback that turns the captured button back on by setting isEnabled to true.
 */
package ru.synelia

import android.widget.Button

internal class CommunityActivityBeginLoginReset(
  private val button: Button
) : () -> Unit {
  public override fun invoke() {
    button.isEnabled = true
  }
}
