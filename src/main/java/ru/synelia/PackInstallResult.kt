/*
 * Shows a long toast naming the game from the result's game key, then calls the activity's
 * installed method.
 */
package ru.synelia

import android.widget.Toast
import org.json.JSONObject

internal class PackInstallResult(private val activity: CommunityActivity) : (JSONObject) -> Unit {
    override operator fun invoke(result: JSONObject) {
        Toast.makeText(activity, "Включено для ${result.getString("game")}", Toast.LENGTH_LONG).show()
        activity.installed()
    }
}
