/*
 * Stores the server request id of a pending publish, together with the content fingerprint, as a
 * JSON string under pendingKey.
 */
package ru.synelia

import android.content.SharedPreferences
import org.json.JSONObject

internal class CommunityActivityPublishSaveRequestId(
  private val drafts: SharedPreferences,
  private val pendingKey: String,
  private val fingerprint: String
) : (String) -> Unit {
  public override fun invoke(id: String) {
    // commit() writes synchronously, unlike apply(), so the id is persisted before this call
    // returns.
    drafts.edit().putString(
      pendingKey,
      JSONObject().put("fingerprint", fingerprint).put("request_id", id).toString(),
    ).commit()
  }
}
