/*
 * Feed response handler that replaces the list's contents with cards built from the result.
 */
package ru.synelia

import android.widget.LinearLayout
import org.json.JSONObject

internal class CommunityActivityFeedResult(
  private val activity: CommunityActivity,
  private val navigation: Long,
  private val request: Long,
  private val list: LinearLayout
) : (JSONObject) -> Unit {
  public override fun invoke(result: JSONObject) {
    // Stale results are discarded. The page must still be feed, and both captured counters must
    // equal the activity's navigationSequence and feedLoad, so an older request cannot overwrite a
    // newer list.
    if (
      activity.page == "feed" && navigation == activity.navigationSequence &&
      request == activity.feedLoad
    ) {
      list.removeAllViews()
      activity.showCards(result, list)
    }
  }
}
