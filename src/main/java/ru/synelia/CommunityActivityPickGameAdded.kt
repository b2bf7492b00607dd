/*
 * After a game is added, makes the returned object the current game and reloads the games list.
 */
package ru.synelia

import org.json.JSONObject

internal class CommunityActivityPickGameAdded(
  private val activity: CommunityActivity
) : (JSONObject) -> Unit {
  public override fun invoke(added: JSONObject) {
    activity.game = added
    activity.loadGames()
  }
}
