/*
 * Returns true if open completes, or false if it throws RuntimeException.
 */
package ru.synelia

fun openApprovalSafely(open: () -> Unit): Boolean {
    return try {
        open()
        true
    } catch (e: RuntimeException) {
        false
    }
}
