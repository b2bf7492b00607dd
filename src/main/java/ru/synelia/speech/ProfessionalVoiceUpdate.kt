/*
 * Runs a background sync of voice data for each game profile that the catalog has enabled and does
 * not stream. onStopJob raises a volatile flag that the loop and every sync poll; once it is
 * raised, jobFinished is skipped. A failure asks for a reschedule unless it is a CommunityError
 * with code 401, 403 or 404.
 */
package ru.synelia.speech

import android.app.job.JobParameters
import android.app.job.JobService
import ru.synelia.community.CommunityError
import ru.synelia.data.GameProfiles

class ProfessionalVoiceUpdate : JobService() {
    @Volatile private var cancelled = false
    override fun onStartJob(params: JobParameters): Boolean {
        cancelled = false
        Thread {
            val catalog = ProfessionalVoiceCatalog(this)
            // Without sign-in the job ends with no reschedule.
            if (!catalog.signedIn) {
                if (!cancelled) jobFinished(params, false)
                return@Thread
            }
            var failed = false
            for (profile in GameProfiles(this).all().filter { catalog.enabled(it) && !catalog.streamed(it.id) }) {
                if (cancelled) break
                // 401, 403 and 404 do not ask for a reschedule
                runCatching { catalog.sync(profile, { cancelled }) }.onFailure { error ->
                    failed = failed || error is CommunityError && error.code !in setOf(401, 403, 404) || error !is CommunityError
                }
            }
            if (!cancelled) jobFinished(params, failed)
        }.start()
        // Returning true keeps the job alive until the thread calls jobFinished.
        return true
    }
    override fun onStopJob(params: JobParameters): Boolean { cancelled = true; return true }
}
