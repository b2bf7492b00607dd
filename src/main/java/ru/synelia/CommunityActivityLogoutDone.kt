/*
 * After logout, sets the account button text to "Войти" and shows the account page.
 */
package ru.synelia

import org.json.JSONObject

internal class CommunityActivityLogoutDone(
  private val activity: CommunityActivity
) : (JSONObject) -> Unit {
  public override fun invoke(it: JSONObject) {
    activity.account.text = "Войти"
    activity.accountPage()
  }
}
