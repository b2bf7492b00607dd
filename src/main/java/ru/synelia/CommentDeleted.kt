/*
 * Ignores the delete response and calls openPack with the given pack's id.
 */
package ru.synelia

import org.json.JSONObject

internal class CommentDeleted(private val activity: CommunityActivity, private val pack: JSONObject) : (JSONObject) -> Unit {
    override operator fun invoke(result: JSONObject) {
        activity.openPack(pack.getString("id"))
    }
}
