/*
 * Captures every value one publish upload needs and, when run, passes all fourteen of them to
 * CommunityActivity.publishUpload. Because it is a Runnable, the upload can be handed to a
 * thread or handler.
 */
package ru.synelia

import android.app.AlertDialog
import android.content.SharedPreferences
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import ru.synelia.data.GameProfile

class CommunityActivityPublishTask(
  @JvmField val activity: CommunityActivity,
  @JvmField val profile: GameProfile,
  @JvmField val manifest: JSONObject,
  @JvmField val pack: JSONObject?,
  @JvmField val name: String,
  @JvmField val drafts: SharedPreferences,
  @JvmField val pendingKey: String,
  @JvmField val fingerprint: String,
  @JvmField val dialog: AlertDialog,
  @JvmField val status: TextView,
  @JvmField val cancelled: AtomicBoolean,
  @JvmField val description: String,
  @JvmField val draftKey: String,
  @JvmField val pendingRequest: String
) : Runnable {
  /**
   * Arguments go through unchanged and in declaration order. Reordering either the fields or the
   * call arguments would silently swap same-typed strings such as name, description, pendingKey
   * and draftKey.
   */
  public override fun run() {
    CommunityActivity.publishUpload(
      activity, profile, manifest, pack, name, drafts, pendingKey, fingerprint, dialog, status, cancelled,
      description, draftKey, pendingRequest,
    )
  }
}
