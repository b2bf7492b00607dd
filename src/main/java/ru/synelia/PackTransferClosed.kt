/*
 * Reports the activity's closed flag, read afresh on every call.
 */
package ru.synelia

internal class PackTransferClosed(private val activity: CommunityActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.closed
}
