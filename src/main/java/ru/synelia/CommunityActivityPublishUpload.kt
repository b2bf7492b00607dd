/*
 * Uploads a game's draft content, then creates or updates its community pack using the title, the
 * description and the resulting manifest.
 */
package ru.synelia

import org.json.JSONObject
import ru.synelia.community.GameVersions
import ru.synelia.data.GameProfile

internal class CommunityActivityPublishUpload(
  private val activity: CommunityActivity,
  private val current: GameProfile,
  private val frozen: JSONObject,
  private val title: String,
  private val description: String,
  private val existing: JSONObject?
) : () -> JSONObject {
  public override fun invoke(): JSONObject {
    // uploadDraft runs first because the manifest it returns goes into the pack payload.
    val manifest = GameVersions(activity, current.id).uploadDraft(frozen, activity.api)
    val payload = JSONObject().put("title", title).put("description", description)
      .put("rights_confirmed", true).put("manifest", manifest)
    // On an update, the last seen revision is sent back. For example, an existing revision 4 sends
    // expected_revision 4 with PUT /packs/{id}, while no existing pack sends POST /packs.
    if (existing != null) payload.put("expected_revision", existing.getInt("revision"))
    return activity.api.request(
      existing?.let { "/packs/${it.getString("id")}" } ?: "/packs",
      if (existing == null) "POST" else "PUT", payload,
    )
  }
}
