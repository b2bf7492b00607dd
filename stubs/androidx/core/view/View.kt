/*
 * Stand-in for androidx.core's View.isVisible (not served by Maven Central).
 */
package androidx.core.view

import android.view.View

var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) { visibility = if (value) View.VISIBLE else View.GONE }
