/*
 * Ignores the comment response and calls the activity's openPack with the same pack's id.
 */
package ru.synelia

import org.json.JSONObject

internal class PackCommentDone(private val activity: CommunityActivity, private val pack: JSONObject) : (JSONObject) -> Unit {
    override operator fun invoke(result: JSONObject) {
        activity.openPack(pack.getString("id"))
    }
}
