/*
 * Picks a game from the chooser and makes it current. It clears the mine and favorite filters and
 * the feed query, dismisses any open dialog, then reloads the feed.
 */
package ru.synelia

import org.json.JSONObject

internal class CommunityActivityChooseGameSelect(
  private val activity: CommunityActivity,
  private val item: JSONObject
) : () -> Unit {
  public override fun invoke() {
    activity.game = item
    activity.mine = false
    activity.favorite = false
    activity.feedQuery = ""
    activity.dialog?.dismiss()
    activity.feed()
  }
}
