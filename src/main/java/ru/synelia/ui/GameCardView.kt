/*
 * A game's poster card with its title; with no game it is the card that adds one. The selected
 * game is outlined in mint.
 */
package ru.synelia.ui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import ru.synelia.R
import ru.synelia.data.GameProfile

class GameCardView(context: Context) : FrameLayout(context) {
    private val poster = ImageView(context)
    private val title = Ui.text(context, "", 14f, Ui.ink, true).apply {
        gravity = Gravity.CENTER
        maxLines = 2
        setPadding(Ui.dp(context, 8), Ui.dp(context, 6), Ui.dp(context, 8), Ui.dp(context, 8))
        setBackgroundColor(0xB30C121C.toInt())
    }

    init {
        clipToOutline = true
        addView(poster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun bind(game: GameProfile?, selected: Boolean, large: Boolean = false) {
        title.textSize = if (large) 19f else 14f
        background = Ui.background(context, Ui.surface, 18).apply {
            if (selected) setStroke(Ui.dp(context, 3), Ui.mint)
        }
        if (game == null) {
            title.text = "+  Добавить игру"
            poster.scaleType = ImageView.ScaleType.CENTER
            poster.setImageResource(R.drawable.ic_wave)
            contentDescription = "Добавить игру"
            return
        }
        title.text = game.title
        contentDescription = game.title
        if (!GameArt.show(context, poster, game.cover)) {
            poster.scaleType = ImageView.ScaleType.CENTER
            poster.setImageResource(R.drawable.ic_wave)
        }
    }
}
