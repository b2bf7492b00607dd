/*
 * Re-renders the game chooser whenever the search text changes, handing the row container and the
 * current text to CommunityActivity.chooseGame$render.
 */
package ru.synelia

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

class CommunityActivityChooseGameWatcher internal constructor(
  private val rows: LinearLayout,
  private val render: (String) -> Unit
) : TextWatcher {
  public override fun onTextChanged(
    value: CharSequence?,
    start: Int,
    before: Int,
    count: Int
  ) {
    // A null value becomes the string "null" through toString. The before and after hooks do
    // nothing, so only this method reacts to typing.
    render(value.toString())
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
