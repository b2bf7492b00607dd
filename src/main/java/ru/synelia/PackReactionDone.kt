/*
 * Ignores the reaction response and calls openPack with the same pack's id.
 */
package ru.synelia

import org.json.JSONObject

internal class PackReactionDone(private val activity: CommunityActivity, private val pack: JSONObject) : (JSONObject) -> Unit {
    override operator fun invoke(result: JSONObject) {
        activity.openPack(pack.getString("id"))
    }
}
