/*
 * Forwards each progress string to the activity under the download transfer kind.
 */
package ru.synelia

internal class PackProgress(private val activity: CommunityActivity) : (String) -> Unit {
    override operator fun invoke(progress: String) {
        activity.transferProgress("download", progress)
    }
}
