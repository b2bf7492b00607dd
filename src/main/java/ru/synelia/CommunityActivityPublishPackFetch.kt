/*
 * After publishing, fetches the full pack by the outcome's pack_id; a missing pack_id throws a
 * JSONException.
 */
package ru.synelia

import org.json.JSONObject

internal class CommunityActivityPublishPackFetch(
  private val activity: CommunityActivity
) : (JSONObject) -> JSONObject {
  public override fun invoke(outcome: JSONObject): JSONObject =
    activity.api.request("/packs/${outcome.getString("pack_id")}")
}
