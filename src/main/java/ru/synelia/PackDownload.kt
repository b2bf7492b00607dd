/*
 * Runs PackInstall inside the api's download transfer for this pack id, wiring progress updates
 * and the activity's closed flag, and casts the result to JSONObject.
 */
package ru.synelia

import org.json.JSONObject

internal class PackDownload(private val activity: CommunityActivity, private val pack: JSONObject, private val manifest: JSONObject) : () -> JSONObject {
    override operator fun invoke(): JSONObject = try {
        activity.api.withTransfer("download", pack.getString("id"), onProgress = PackProgress(activity), cancelled = PackTransferClosed(activity), block = PackInstall(activity, pack, manifest))
    } finally {
        // Runs on success or failure, so download progress is always cleared with null.
        activity.transferProgress("download", null)
    }
}
