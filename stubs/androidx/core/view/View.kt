/*
 * Stand-in for androidx.core (not served by Maven Central): View.isVisible and
 * FileProvider.getUriForFile, which maps a file under a declared root to a content Uri.
 */
package androidx.core.view

import android.view.View

var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) { visibility = if (value) View.VISIBLE else View.GONE }
