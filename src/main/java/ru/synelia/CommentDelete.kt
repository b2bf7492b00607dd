/*
 * When invoked, sends a DELETE for the comment by its id, returning the response JSON.
 */
package ru.synelia

import org.json.JSONObject

internal class CommentDelete(private val activity: CommunityActivity, private val comment: JSONObject) : () -> JSONObject {
    override operator fun invoke(): JSONObject = activity.api.request("/comments/" + comment.getString("id"), "DELETE")
}
