/*
 * Creates or edits a voice variant: a title, a base voice and its pitch, speed and volume. Saving
 * stores the variant and hands it back; cancelling hands back null.
 */
package ru.synelia.ui

import android.app.AlertDialog
import android.content.Context
import android.widget.SeekBar
import ru.synelia.data.VoiceVariant
import ru.synelia.data.VoiceVariants
import ru.synelia.speech.AndroidSpeechOutput

object VoiceVariantEditor {
    fun show(
        context: Context,
        speech: AndroidSpeechOutput,
        existing: VoiceVariant?,
        selected: String?,
        sample: () -> String,
        done: (VoiceVariant?) -> Unit,
    ): AlertDialog {
        // Variants are stored separately for each engine package named in the speech preferences.
        val variants = VoiceVariants(context, speech.preferences.enginePackage)
        // The base voice is chosen in this order: the edited variant's base, then the base of a
        // stored variant found for selected, then selected itself, then the first available
        // voice's name, and finally an empty string.
        val base = existing?.base ?: variants.find(selected)?.base ?: selected ?: speech.availableVoices.firstOrNull()?.name.orEmpty()
        val form = Ui.column(context, 18)
        val title = Ui.edit(context, existing?.title.orEmpty(), "Название варианта")
        form.addView(title)
        fun slider(label: String, value: Float): SeekBar {
            form.addView(Ui.text(context, label, 13f, Ui.muted))
            // Progress 0..150 stands for 0.5..2.0, so 1.0 gives 50. toInt truncates, so 1.237
            // gives 73, which reads back as 1.23.
            return SeekBar(context).apply { max = 150; progress = ((value - 0.5f) * 100).toInt() }.also(form::addView)
        }
        val pitch = slider("Высота", existing?.pitch ?: 1f)
        val speed = slider("Скорость", existing?.speed ?: 1f)
        val volume = slider("Громкость", existing?.volume ?: 1f)
        // The variant is rebuilt from the form on every call, so preview and save both use what is
        // on screen. A blank title becomes "Вариант", and a new variant gets an empty id.
        fun variant() = VoiceVariant(existing?.id.orEmpty(), title.text.toString().trim().ifBlank { "Вариант" }, base,
            0.5f + pitch.progress / 100f, 0.5f + speed.progress / 100f, 0.5f + volume.progress / 100f)
        var result: VoiceVariant? = null
        val dialog = AlertDialog.Builder(context)
            .setTitle(if (existing == null) "Новый вариант голоса" else "Вариант голоса")
            .setView(form)
            .setNeutralButton("Прослушать", null)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Сохранить") { _, _ -> result = variants.save(variant()) }
            .create()
        // This runs on every dismissal. Since only Save assigns result, Cancel, back and an
        // outside tap all hand back null.
        dialog.setOnDismissListener { done(result) }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                // The preview plays only if the base voice is among the engine's available voices;
                // otherwise the tap does nothing.
                speech.availableVoices.firstOrNull { it.name == base }?.let { speech.previewVariant(it, sample(), variant()) }
            }
        }
        dialog.show()
        return dialog
    }
}
