/*
 * Card-list fetch: passes the query path to activity.api.request and returns its JSON.
 */
package ru.synelia

import org.json.JSONObject

internal class CommunityActivityShowCardsQuery(
  private val activity: CommunityActivity,
  private val path: String
) : () -> JSONObject {
  public override fun invoke(): JSONObject = activity.api.request(path)
}
