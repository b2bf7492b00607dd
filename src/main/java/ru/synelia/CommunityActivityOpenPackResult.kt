/*
 * Shows a loaded pack only if navigationSequence is unchanged since the request; otherwise the
 * result is dropped silently.
 */
package ru.synelia

import org.json.JSONObject

internal class CommunityActivityOpenPackResult(
  private val request: Long,
  private val activity: CommunityActivity
) : (JSONObject) -> Unit {
  public override fun invoke(it: JSONObject) {
    if (request == activity.navigationSequence) activity.showPack(it)
  }
}
