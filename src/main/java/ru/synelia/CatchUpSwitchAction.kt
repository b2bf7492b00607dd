package ru.synelia

/**
 * A shared no-argument action that does nothing when invoked.
 */
internal object CatchUpSwitchAction : () -> Unit {
    override fun invoke() {
        // Intentionally empty.
    }
}
