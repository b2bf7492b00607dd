/*
 * Builds three speech-settings cards as programmatic Android views: censorship, repeat blocking
 * and speech rate. The censorship and repeat cards write every toggle or button choice straight
 * into the shared VoicePreferences object. Each then re-runs a refresh pass that restyles the
 * whole button group from that object, and finally invokes the caller's changed callback. The rate
 * card instead reads and writes the "rate" float in the "synelia" SharedPreferences and hands the
 * new value to its callback. Each refresh pass also runs once during construction, so the buttons
 * match the stored profile before any click.
 */
package ru.synelia.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import ru.synelia.R
import ru.synelia.core.CensorMode
import ru.synelia.speech.VoicePreferences
import java.util.Locale

object SpeechOptionViews {
    fun censorship(context: Context, profile: VoicePreferences, changed: () -> Unit = {}): LinearLayout {
        val card = Ui.card(context, 12)
        val toggle = Switch(context).apply {
            id = R.id.censorship_enabled
            text = "Цензура"
            textSize = 16f
            setTextColor(Ui.ink)
            minHeight = Ui.dp(context, 44)
            isChecked = profile.censorshipEnabled
            thumbTintList = ColorStateList.valueOf(Ui.mint)
        }
        card.addView(toggle)
        val modeRow = LinearLayout(context)
        // Filled by the loop below; click listeners capture this list and read it only at click
        // time, when it already holds all three pairs.
        val buttons = mutableListOf<Pair<CensorMode, Button>>()
        listOf(CensorMode.BEEP, CensorMode.REPLACE, CensorMode.SKIP).forEachIndexed { index, mode ->
            val button = Ui.button(context, mode.title).apply {
                // Id is picked by position from a parallel list, so its order must stay aligned
                // with the mode list above.
                id = listOf(R.id.censor_beep, R.id.censor_replace, R.id.censor_skip)[index]
                textSize = 12f
                minWidth = 0
                minimumWidth = 0
                setPadding(Ui.dp(context, 4), 0, Ui.dp(context, 4), 0)
                setOnClickListener {
                    profile.censorStyle = mode
                    refreshCensorship(buttons, profile)
                    changed()
                }
            }
            buttons += mode to button
            // Zero width with weight 1 splits the row evenly among the buttons; only buttons after
            // the first get a start margin.
            modeRow.addView(button, LinearLayout.LayoutParams(0, Ui.dp(context, 44), 1f).apply {
                topMargin = Ui.dp(context, 6)
                if (index > 0) marginStart = Ui.dp(context, 6)
            })
        }
        // Attached after the buttons exist so the refresh sees the full group; turning censorship
        // off disables the buttons but keeps the chosen mode highlighted.
        toggle.setOnCheckedChangeListener { _, checked ->
            profile.censorshipEnabled = checked
            refreshCensorship(buttons, profile)
            changed()
        }
        refreshCensorship(buttons, profile)
        card.addView(modeRow)
        card.addView(Ui.text(
            context,
            "Короткий негромкий сигнал с плавными краями. Меняется озвучка; исходные субтитры остаются на экране и в логе.",
            12f,
            Ui.muted,
        ), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 8) })
        return card
    }

    /**
     * Enablement and dimming follow the toggle, while selection follows censorStyle independently,
     * so a disabled group still shows which mode is stored.
     */
    private fun refreshCensorship(buttons: List<Pair<CensorMode, Button>>, profile: VoicePreferences) {
        buttons.forEach { (mode, button) ->
            button.isEnabled = profile.censorshipEnabled
            button.alpha = if (profile.censorshipEnabled) 1f else 0.45f
            val selected = profile.censorStyle == mode
            button.isSelected = selected
            button.backgroundTintList = ColorStateList.valueOf(if (selected) Ui.purple else Ui.elevated)
            button.setTextColor(if (selected) Ui.background else Ui.ink)
        }
    }

    /**
     * Any value other than the four presets, including zero or a negative number, is labelled as
     * off.
     */
    fun duration(seconds: Int): String = when (seconds) {
        30 -> "30 с"
        60 -> "1 мин"
        120 -> "2 мин"
        300 -> "5 мин"
        else -> "выкл"
    }

    fun repeat(context: Context, profile: VoicePreferences, changed: () -> Unit = {}): LinearLayout {
        val card = Ui.card(context, 12)
        val toggle = Switch(context).apply {
            id = R.id.repeat_guard
            text = "Запрет повторов"
            textSize = 15f
            setTextColor(Ui.ink)
            minHeight = Ui.dp(context, 44)
            isChecked = profile.repeatBlockEnabled
            thumbTintList = ColorStateList.valueOf(Ui.mint)
        }
        card.addView(toggle)
        card.addView(Ui.text(context, "Одинаковую реплику можно повторить через…", 12f, Ui.muted))
        val row = LinearLayout(context).apply {
            id = R.id.repeat_duration
        }
        val buttons = mutableListOf<Pair<Int, Button>>()
        // Only these four presets reach duration() here, so no button label reads off.
        listOf(30, 60, 120, 300).forEach { seconds ->
            val button = Ui.button(context, duration(seconds)).apply {
                textSize = 12f
                minWidth = 0
                minimumWidth = 0
                setPadding(Ui.dp(context, 2), 0, Ui.dp(context, 2), 0)
                contentDescription = "Не повторять " + duration(seconds)
                setOnClickListener {
                    profile.repeatDelaySeconds = seconds
                    refreshRepeat(buttons, profile)
                    changed()
                }
            }
            buttons += seconds to button
            row.addView(button, LinearLayout.LayoutParams(0, Ui.dp(context, 42), 1f).apply {
                // The list already contains the button just added, so a size above one means this
                // is not the first button and needs a gap.
                if (buttons.size > 1) marginStart = Ui.dp(context, 5)
            })
        }
        toggle.setOnCheckedChangeListener { _, checked ->
            profile.repeatBlockEnabled = checked
            refreshRepeat(buttons, profile)
            changed()
        }
        refreshRepeat(buttons, profile)
        card.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 10) })
        card.addView(Ui.text(
            context,
            "После окончания озвучки. Сравнивается полный текст без имени, пунктуации и лишних пробелов. Похожие и укороченные реплики пропускаются в озвучку.",
            11f,
            Ui.muted,
        ), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(context, 8) })
        return card
    }

    /**
     * If repeatDelaySeconds holds a value outside the four presets, no button is highlighted,
     * though the group is still enabled or dimmed by the toggle.
     */
    private fun refreshRepeat(buttons: List<Pair<Int, Button>>, profile: VoicePreferences) {
        buttons.forEach { (seconds, button) ->
            val selected = profile.repeatDelaySeconds == seconds
            button.isSelected = selected
            button.isEnabled = profile.repeatBlockEnabled
            button.alpha = if (profile.repeatBlockEnabled) 1f else 0.40f
            button.backgroundTintList = ColorStateList.valueOf(if (selected) Ui.mint else Ui.elevated)
            button.setTextColor(if (selected) Ui.background else Ui.ink)
        }
    }

    fun rate(context: Context, changed: (Float) -> Unit): LinearLayout {
        val preferences = context.getSharedPreferences("synelia", Context.MODE_PRIVATE)
        val card = Ui.card(context, 12)
        val label = Ui.text(context, rateLabel(preferences.getFloat("rate", 1.0f)), 15f, bold = true)
        card.addView(label)
        val bar = SeekBar(context).apply {
            id = R.id.speech_rate
            max = 150
            // Maps rate to progress as (rate − 0.5) × 100, truncated by toInt; the default 1.0
            // gives 50, and max 150 corresponds to a rate of 2.0.
            progress = ((preferences.getFloat("rate", 1.0f) - 0.5f) * 100).toInt()
            progressTintList = ColorStateList.valueOf(Ui.mint)
            thumbTintList = ColorStateList.valueOf(Ui.mint)
            contentDescription = "Скорость речи от 0,5 до 2"
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {
                    // Only drags by the user are saved; programmatic progress changes do not
                    // rewrite the preference or fire the callback.
                    if (!fromUser) return
                    // Inverse of the mapping above: progress 75 gives 0.5 + 0.75 = 1.25, and
                    // progress 0 gives the minimum 0.5.
                    val rate = 0.5f + value / 100f
                    // apply() commits the write in the background, while the label and callback
                    // update right away.
                    preferences.edit().putFloat("rate", rate).apply()
                    label.text = rateLabel(rate)
                    changed(rate)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            })
        }
        card.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 42)))
        return card
    }

    /**
     * The Russian locale uses a comma as the decimal separator, so 1.25 shows as "1,25×".
     */
    private fun rateLabel(value: Float): String =
        "Скорость речи  ${"%.2f".format(Locale.forLanguageTag("ru"), value)}×"
}
