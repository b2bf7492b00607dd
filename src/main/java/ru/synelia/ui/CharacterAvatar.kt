/*
 * A character's picture: their own photo, a catalog portrait, or the built-in female, male or
 * neutral portrait, with the name below it unless the avatar is compact.
 */
package ru.synelia.ui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import ru.synelia.R
import ru.synelia.core.CharacterProfile
import ru.synelia.core.VoiceRole

class CharacterAvatar(context: Context, private val compact: Boolean = false) : FrameLayout(context) {
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val name = Ui.text(context, "", 13f, Ui.ink, true).apply {
        gravity = Gravity.CENTER
        maxLines = 1
        setBackgroundColor(0x99000000.toInt())
    }

    init {
        background = Ui.background(context, Ui.elevated, if (compact) 12 else 18)
        clipToOutline = true
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        if (!compact) addView(name, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun bind(character: CharacterProfile) {
        name.text = character.name
        contentDescription = character.name
        if (LocalPictures.show(context, image, character.photo)) return
        if (character.portrait.startsWith("catalog:")) {
            CatalogArt.show(context, image, character.portrait.removePrefix("catalog:"))
            return
        }
        image.setImageResource(when {
            character.portrait == "female" || character.portrait != "male" && character.role == VoiceRole.FEMALE && character.portrait != "neutral" -> R.drawable.avatar_female
            character.portrait == "male" || character.role == VoiceRole.MALE && character.portrait != "neutral" -> R.drawable.avatar_male
            else -> R.drawable.ic_account
        })
    }
}
