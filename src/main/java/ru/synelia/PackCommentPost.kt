/*
 * When invoked, POSTs the input's text at that moment as the comment body under the pack's id and
 * returns the response JSON.
 */
package ru.synelia

import android.widget.EditText
import org.json.JSONObject

internal class PackCommentPost(private val activity: CommunityActivity, private val pack: JSONObject, private val input: EditText) : () -> JSONObject {
    override operator fun invoke(): JSONObject = activity.api.request("/packs/${pack.getString("id")}/comments", "POST", JSONObject().put("body", input.text.toString()))
}
