/*
 * Feed task body: sends the prepared query path to activity.api.request and returns the JSON
 * response unchanged.
 */
package ru.synelia

import org.json.JSONObject

internal class CommunityActivityFeedQuery(
  private val activity: CommunityActivity,
  private val query: String
) : () -> JSONObject {
  public override fun invoke(): JSONObject = activity.api.request(query)
}
