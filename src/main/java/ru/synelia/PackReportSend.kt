/*
 * When invoked, POSTs the reason field's current text to the pack's reports endpoint and returns
 * the response JSON.
 */
package ru.synelia

import android.widget.EditText
import org.json.JSONObject

internal class PackReportSend(private val activity: CommunityActivity, private val pack: JSONObject, private val reason: EditText) : () -> JSONObject {
    override operator fun invoke(): JSONObject = activity.api.request("/packs/${pack.getString("id")}/reports", "POST", JSONObject().put("reason", reason.text.toString()))
}
