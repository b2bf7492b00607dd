/*
 * Cancellation check for publishing: returns true once the activity is closed or the shared
 * cancelled flag has been set.
 */
package ru.synelia

import java.util.concurrent.atomic.AtomicBoolean

internal class CommunityActivityPublishCancelled(
  private val activity: CommunityActivity,
  private val cancelled: AtomicBoolean
) : () -> Boolean {
  public override fun invoke(): Boolean = activity.closed || cancelled.get()
}
