/*
 * Background logout task: calls activity.api.logout and returns an empty JSONObject as its result.
 */
package ru.synelia

import org.json.JSONObject

internal class CommunityActivityLogout(
  private val activity: CommunityActivity
) : () -> JSONObject {
  public override fun invoke(): JSONObject {
    activity.api.logout()
    return JSONObject()
  }
}
