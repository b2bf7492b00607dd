/*
 * Turns the server's device-login answer into a pending-login record and stores it through
 * activity.api.setPending. It then shows the account page, opens the verification page and starts
 * polling.
 */
package ru.synelia

import org.json.JSONObject

internal class CommunityActivityBeginLoginResult(
  private val verifier: String,
  private val state: String,
  private val installation: String,
  private val activity: CommunityActivity
) : (JSONObject) -> Unit {
  public override fun invoke(result: JSONObject) {
    // Server timings are clamped: an interval of 60 becomes 30 and 1 becomes 3. An expires_in of
    // 3600 is cut to 1800, so expires is now plus 1,800,000 ms. A missing key makes getString,
    // getInt or getJSONObject throw.
    val pending = JSONObject()
      .put("verifier", verifier).put("device_code", result.getString("device_code"))
      .put("provider", "synelia").put("state", state).put("installation", installation)
      .put("user_code", result.getString("user_code"))
      .put("page", result.getString("verification_uri_complete"))
      .put("interval", result.getInt("interval").coerceIn(3, 30))
      .put("expires", System.currentTimeMillis() + result.getInt("expires_in").coerceIn(1, 1800) * 1000L)
      .put("key_alias", result.getString("key_alias")).put("proof", result.getJSONObject("proof"))
    activity.api.setPending(pending)
    activity.accountPage()
    activity.openLoginPage(pending.getString("page"))
    activity.pollLogin()
  }
}
