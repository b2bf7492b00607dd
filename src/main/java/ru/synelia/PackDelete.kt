/*
 * When invoked, sends a DELETE for the pack by its id and returns the response JSON.
 */
package ru.synelia

import org.json.JSONObject

internal class PackDelete(private val activity: CommunityActivity, private val pack: JSONObject) : () -> JSONObject {
    override operator fun invoke(): JSONObject = activity.api.request("/packs/" + pack.getString("id"), "DELETE")
}
