/*
 * Supplies a dark colour palette and factory functions that build styled views in code, sizing
 * everything in density-independent units through the dp extension. Most factories share the
 * rounded GradientDrawable from background(), optionally outlined in the border colour, so
 * buttons, cards, inputs and images get matching corners. insets() pads a root view so its content
 * clears the system bars, display cutouts and the on-screen keyboard. It also paints the bars in
 * the same background colour.
 */
package ru.synelia.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

object Ui {
    val background = Color.rgb(12, 18, 28)
    val surface = Color.rgb(25, 34, 49)
    val elevated = Color.rgb(34, 45, 62)
    val border = Color.rgb(51, 66, 85)
    val mint = Color.rgb(112, 239, 188)
    val purple = Color.rgb(183, 163, 255)
    val ink = Color.rgb(239, 245, 250)
    val muted = Color.rgb(164, 181, 200)

    /**
     * Converts dp to pixels by truncating. At density 1.5, 1 dp gives 1 px and 15 dp gives 22 px.
     */
    fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    @JvmName("dpOf")
    fun dp(context: Context, value: Int): Int = context.dp(value)

    /**
     * The radius is in dp; stroke adds a 1 dp outline in the border colour.
     */
    fun background(context: Context, color: Int, radius: Int = 18, stroke: Boolean = false): GradientDrawable =
        GradientDrawable().apply { setColor(color); cornerRadius = context.dp(radius).toFloat(); if (stroke) setStroke(context.dp(1), border) }

    fun text(context: Context, value: String, size: Float = 14f, color: Int = ink, bold: Boolean = false) =
        TextView(context).apply {
            text = value
            // The textSize setter takes sp. Only bold changes the typeface.
            textSize = size
            setTextColor(color)
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

    fun button(context: Context, value: String, accent: Int? = null) =
        Button(context).apply {
            text = value
            textSize = 15f
            isAllCaps = false
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            minHeight = context.dp(48)
            minWidth = context.dp(48)
            setPadding(context.dp(14), 0, context.dp(14), 0)
            // Accent buttons get the accent fill with dark text; plain ones get the elevated fill,
            // light text and an outline. Ui.background is qualified here because inside apply the
            // bare name refers to the Button's own background drawable.
            setTextColor(if (accent != null) Ui.background else ink)
            // Clearing the tint keeps the theme from recolouring the custom drawable.
            backgroundTintList = null
            // The rounded fill doubles as the ripple's content layer; with no mask, the ripple is
            // masked against that layer.
            background = RippleDrawable(
                ColorStateList.valueOf(0x33ffffff),
                background(context, accent ?: elevated, 14, accent == null),
                null,
            )
        }

    fun column(context: Context, padding: Int = 0) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.dp(padding), context.dp(padding), context.dp(padding), context.dp(padding))
    }

    fun card(context: Context, padding: Int = 16) = column(context, padding).apply {
        background = background(context, surface, 20, true)
    }

    fun edit(context: Context, value: String, hint: String, lines: Int = 1) = EditText(context).apply {
        setText(value)
        this.hint = hint
        textSize = 15f
        setTextColor(ink)
        setHintTextColor(muted)
        minHeight = context.dp(50)
        // One line gives single-line mode. Larger values allow up to that many lines and add the
        // multi-line input flag below; the cap is set after the mode, which resets it.
        isSingleLine = lines == 1
        maxLines = lines
        // Top-start gravity anchors multi-line text at the top instead of centring it vertically.
        gravity = Gravity.START or Gravity.TOP
        setPadding(context.dp(12), context.dp(14), context.dp(12), context.dp(12))
        background = background(context, Ui.background, 12, true)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or if (lines > 1) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
    }

    fun avatar(context: Context, resource: Int, description: String) = ImageView(context).apply {
        setImageResource(resource)
        contentDescription = description
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = background(context, surface, 14, false)
        // Clipping to the rounded background outline gives the cropped image rounded corners.
        clipToOutline = true
    }

    fun gap(context: Context, height: Int) = View(context).apply {
        // LinearLayout params with a 1 px width, so it serves as a vertical spacer inside
        // column().
        layoutParams = LinearLayout.LayoutParams(1, context.dp(height))
    }

    fun insets(activity: Activity, root: View) {
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val safe = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                val ime = insets.getInsets(WindowInsets.Type.ime())
                view.setPadding(safe.left, safe.top, safe.right, maxOf(safe.bottom, ime.bottom))
            } else {
                // Older versions fall back to the combined system-window insets.
                view.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom,
                )
            }
            // Returning the insets without consuming them lets child views still receive them.
            insets
        }
        // The bars take the background colour so the padded areas blend with the content.
        activity.window.statusBarColor = background
        activity.window.navigationBarColor = background
    }
}
