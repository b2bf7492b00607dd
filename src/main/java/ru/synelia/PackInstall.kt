/*
 * Fetches a pack's archive at its download revision, installs it as a version of a local game
 * profile, and makes that version and game the current selection. The target game is the
 * manifest's game_id: an existing local game is reused, otherwise a new profile is built and
 * registered only after the install and the closed check pass. Returns the profile title under the
 * game key.
 */
package ru.synelia

import android.net.Uri
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject
import ru.synelia.community.GameVersions
import ru.synelia.data.GameProfile

internal class PackInstall(private val activity: CommunityActivity, private val pack: JSONObject, private val manifest: JSONObject) : () -> JSONObject {
    override operator fun invoke(): JSONObject {
        // The revision query pins which build of the pack is fetched; the id is URI-encoded before
        // going into the path.
        val archive = activity.api.request("/packs/${Uri.encode(pack.getString("id"))}/download?revision=${pack.getInt("download_revision")}")
        val point = manifest.getString("game_id")
        val existing = activity.localGame(point)
        // Reuse the local game if present, otherwise create a new profile titled after the catalogue entry
        val profile = existing ?: GameProfile(
            UUID.randomUUID().toString(),
            activity.gameList.firstOrNull { it.getString("id") == point }?.getString("title") ?: "Моя игра",
            communityId = point
        )
        val gameVersions = GameVersions(activity, profile.id)
        val version = gameVersions.install(archive, activity.api)
        // Checked after the install so a closed activity stops before a new profile is registered
        // or anything is activated or selected.
        if (activity.closed) throw CancellationException("Добавление остановлено")
        // Only new profiles are registered; the cover falls back to custom when the snapshot has
        // no cover value.
        if (existing == null) activity.games.addCommunity(profile.id, profile.title, point, version.getJSONObject("snapshot").optString("cover", "custom"))
        val versionId = version.getString("id")
        // Activation, selection and sync run in this order so syncSelection sees the newly
        // activated version and selected game.
        gameVersions.activate(versionId)
        activity.games.select(profile.id)
        activity.syncSelection(gameVersions, point)
        return JSONObject().put("game", profile.title)
    }
}
