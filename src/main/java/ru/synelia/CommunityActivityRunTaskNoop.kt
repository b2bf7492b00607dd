/*
 * Single shared callback that does nothing when invoked.
 */
package ru.synelia

internal object CommunityActivityRunTaskNoop : () -> Unit {
  public override fun invoke() {
  }
}
