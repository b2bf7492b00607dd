/*
 * PUTs the negation of the pack's cached value for the given field to the reaction endpoint and
 * returns the response.
 */
package ru.synelia

import org.json.JSONObject

internal class PackReactionToggle(private val activity: CommunityActivity, private val pack: JSONObject, private val field: String) : () -> JSONObject {
    override operator fun invoke(): JSONObject = activity.api.request(
        "/packs/${pack.getString("id")}/reaction",
        "PUT",
        JSONObject().put(field, !pack.optBoolean(field))
    )
}
