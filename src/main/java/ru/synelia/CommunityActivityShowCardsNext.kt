/*
 * Appends the next page of cards to the list, but only while the feed page and the same navigation
 * are still current.
 */
package ru.synelia

import android.widget.Button
import android.widget.LinearLayout
import org.json.JSONObject

internal class CommunityActivityShowCardsNext(
  private val activity: CommunityActivity,
  private val navigation: Long,
  private val list: LinearLayout,
  private val button: Button
) : (JSONObject) -> Unit {
  public override fun invoke(next: JSONObject) {
    if (activity.page == "feed" && navigation == activity.navigationSequence) {
      // Unlike the first feed load, existing cards stay in place; only the load-more button is
      // removed.
      list.removeView(button)
      activity.showCards(next, list)
    }
  }
}
