/*
 * Creates a community game on the server, links it to a local game profile, and returns the
 * server's answer.
 */
package ru.synelia

import org.json.JSONObject

internal class CommunityActivityPickGameCreate(
  private val title: String,
  private val item: JSONObject?,
  private val activity: CommunityActivity
) : () -> JSONObject {
  public override fun invoke(): JSONObject {
    val payload = JSONObject().put("title", title)
    // With a catalog item, its id is sent as catalog_id and the local profile comes from
    // fromCatalog.
    if (item != null) payload.put("catalog_id", item.getString("id"))
    val created = activity.api.request("/games", "POST", payload)
    val local = if (item == null) {
      // Without an item, an existing local game with the same title ignoring case is reused, so
      // "Chess" matches "chess". If none matches, a new local game is created.
      activity.games.all().firstOrNull { it.title.equals(title, true) } ?: activity.games.create(title)
    } else activity.games.fromCatalog(item)
    activity.games.linkCommunity(local.id, created.getString("id"))
    return created
  }
}
