/*
 * Upload progress callback: forwards each message to transferProgress and mirrors it in the
 * dialog's status line.
 */
package ru.synelia

import android.app.AlertDialog
import android.widget.TextView

internal class CommunityActivityPublishProgress(
  private val activity: CommunityActivity,
  private val dialog: AlertDialog,
  private val status: TextView
) : (String) -> Unit {
  public override fun invoke(message: String) {
    activity.transferProgress("upload", message)
    // The status update is posted to the handler and skipped if the activity has closed or the
    // dialog is no longer showing.
    activity.handler.post {
      if (!activity.closed && dialog.isShowing) status.text = message
    }
  }
}
