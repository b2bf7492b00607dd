/*
 * Autosaves the publish form: on every text change it stores both fields under keys built from
 * draftKey.
 */
package ru.synelia

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class CommunityActivityPublishDraftWatcher internal constructor(
  private val drafts: SharedPreferences,
  private val draftKey: String,
  private val name: EditText,
  private val description: EditText
) : TextWatcher {
  public override fun onTextChanged(
    value: CharSequence?,
    start: Int,
    before: Int,
    count: Int
  ) {
    // Both fields are read and saved on each change, whichever one fired; for example, draftKey
    // "d1" gives "d1_title" and "d1_description". apply() writes asynchronously.
    drafts.edit().putString("${draftKey}_title", name.text.toString())
      .putString("${draftKey}_description", description.text.toString()).apply()
  }

  public override fun beforeTextChanged(
    value: CharSequence?,
    start: Int,
    count: Int,
    after: Int
  ) {
  }

  public override fun afterTextChanged(value: Editable?) {
  }
}
