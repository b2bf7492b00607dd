/*
 * Ignores the response and sets the activity's state text to a fixed confirmation message.
 */
package ru.synelia

import org.json.JSONObject

internal class PackReportDone(private val activity: CommunityActivity) : (JSONObject) -> Unit {
    override operator fun invoke(result: JSONObject) {
        activity.state.text = "Жалоба отправлена"
    }
}
