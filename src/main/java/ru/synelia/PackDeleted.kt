/*
 * Ignores the delete response and calls the activity's feed method.
 */
package ru.synelia

import org.json.JSONObject

internal class PackDeleted(private val activity: CommunityActivity) : (JSONObject) -> Unit {
    override operator fun invoke(result: JSONObject) {
        activity.feed()
    }
}
