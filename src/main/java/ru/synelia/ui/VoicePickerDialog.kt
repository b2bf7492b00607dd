/*
 * Shows a dialog that lists the speech engine's voices so the user can pick one for a character or
 * for the neutral narrator, and reports each pick through onPick. The list can be searched and
 * filtered, and each row shows which profiles already use that voice. refresh is the single place
 * that rebuilds state: it re-reads the voices, recomputes the assignments, filters and sorts into
 * shown, restyles the filter buttons and tells the adapter to redraw. Every control (search,
 * filters, like, hide, pick, Auto, the variant editor callback) changes one field and then calls
 * refresh. refresh does nothing until onCreate has created the count label.
 */
package ru.synelia.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.speech.tts.Voice
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import ru.synelia.R
import ru.synelia.core.CharacterProfile
import ru.synelia.core.canonical
import ru.synelia.data.CharacterProfiles
import ru.synelia.data.VoiceCollection
import ru.synelia.data.VoiceVariant
import ru.synelia.data.VoiceVariants
import ru.synelia.speech.AndroidSpeechOutput
import ru.synelia.speech.VoicePreferences

/**
 * Voice picker for a character or the neutral narrator. Each row has a
 * preview action, an assignment summary that expands on tap, a like toggle
 * and a hide toggle.
 */
class VoicePickerDialog(
    context: Context,
    private val speech: AndroidSpeechOutput,
    initialId: String?,
    private val sample: () -> String,
    private val targetName: String,
    private val editing: CharacterProfile? = null,
    private val neutral: Boolean = false,
    private val onPick: (Voice) -> Unit,
    private val onReset: (() -> Unit)? = null,
    private val baseOnly: Boolean = false
) : Dialog(context) {
    /**
     * Its neural flag picks the collection key, decides which profile field counts as an
     * assignment, and hides the custom-voice button.
     */
    private val profile = VoicePreferences(context)
    /**
     * Liked and hidden sets are kept per key, so neural and Android voices keep separate lists;
     * both sets are read in each row and in refresh.
     */
    private val collection = VoiceCollection(
        context,
        if (profile.neural) "supertonic" else speech.activeVoiceEngineKey
    )
    /**
     * distinctBy keeps the first voice of each name. refresh replaces this list and also drops
     * variants when baseOnly is set.
     */
    private var voices: List<Voice> = speech.availableVoices.distinctBy { it.name }
    private val variants = VoiceVariants(context, speech.activeVoiceEngineKey)
    /**
     * The voice name, not a Voice object; null means automatic, as set by the Auto button.
     */
    private var selected: String? = initialId
    private var query = ""
    /**
     * Index into filters, in label order: 0 all, 1 liked, 2 assigned, 3 hidden. refresh tests
     * these exact numbers.
     */
    private var filter = 0
    /**
     * The filtered, sorted list the adapter draws; list click positions index into it, so it must
     * match what the adapter last reported.
     */
    private var shown = emptyList<Voice>()
    private var assignments = emptyMap<String, List<String>>()

    private val filters = ArrayList<Button>()
    private lateinit var list: ListView
    /**
     * Stays null until onCreate builds it, which is how refresh tells that the view does not exist
     * yet.
     */
    private var count: TextView? = null
    /**
     * The open variant editor, if any, kept so dismissing this dialog closes it too.
     */
    private var childDialog: Dialog? = null

    /**
     * Ignores convertView and builds a fresh card on every call, so row state (like an expanded
     * assignment line) lasts only until the next refresh.
     */
    private val adapter = object : BaseAdapter() {
        override fun getCount(): Int = shown.size
        override fun getItem(position: Int): Voice = shown[position]
        override fun getItemId(position: Int): Long = shown[position].name.hashCode().toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val voice = shown[position]
            val isSelected = voice.name == selected
            val isLiked = voice.name in collection.liked
            val isHidden = voice.name in collection.hidden
            // Owner names from the last assignedVoices run; empty when no profile uses this voice.
            val used = assignments[voice.name].orEmpty()

            return Ui.card(context, 10).apply {
                contentDescription = "Голос ${speech.label(voice)}"
                // The card does not take clicks and blocks focus for its children, so row taps
                // reach the ListView item listener while the inner buttons still handle their own
                // clicks.
                isClickable = false
                isFocusable = false
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                if (isSelected) background = Ui.background(context, Ui.elevated, 18, true)

                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        Ui.text(
                            context,
                            if (isSelected) "●" else "○",
                            22f,
                            if (isSelected) Ui.mint else Ui.muted
                        ),
                        LinearLayout.LayoutParams(Ui.dp(context, 28), LinearLayout.LayoutParams.WRAP_CONTENT)
                    )
                    addView(
                        Ui.text(context, speech.label(voice), 16f, bold = true).apply {
                            maxLines = 2
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                })
                // For a variant the subtitle shows the base voice's label, or its raw name when
                // the base is not installed, plus the pitch as a whole percent, truncated: pitch
                // 1.25 gives 125%. Other voices show their raw name.
                val variant = variants.find(voice.name)
                val title = if (variant != null) {
                    val baseName = voices.firstOrNull { it.name == variant.base }
                        ?.let(speech::label) ?: variant.base
                    "Основа: $baseName · высота ${(variant.pitch * 100).toInt()}%"
                } else voice.name
                addView(
                    Ui.text(context, title, 10f, Ui.muted).apply {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    margin(4)
                )
                // Free when unused; otherwise the owner count and names. Tapping the line switches
                // between two lines and no limit, and only when there are owners.
                val assignmentText = if (used.isEmpty()) "Свободен"
                else "Назначен (${used.size}): ${used.joinToString(", ")}  ▾"
                addView(
                    Ui.text(context, assignmentText, 12f, if (used.isEmpty()) Ui.muted else Ui.mint).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                        if (used.isNotEmpty()) {
                            setOnClickListener { maxLines = if (maxLines == 2) Int.MAX_VALUE else 2 }
                        }
                    },
                    margin(5)
                )

                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(Ui.button(context, "▶", Ui.mint).apply {
                        contentDescription = "Прослушать ${speech.label(voice)}"
                        setOnClickListener {
                            // Previews with the caller's sample text, or a fixed phrase when that
                            // text is blank.
                            speech.previewVoice(
                                voice,
                                sample().ifBlank { "Нам пора уходить. Я буду ждать у машины." }
                            )
                        }
                    }, LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 44)))
                    addView(Ui.button(context, if (isLiked) "♥" else "♡").apply {
                        val action = if (isLiked) "Убрать лайк: " else "Поставить лайк: "
                        contentDescription = action + voice.name
                        setTextColor(if (isLiked) Ui.purple else Ui.muted)
                        // Saves the like in the collection, then refreshes so the liked-first sort
                        // and the liked filter pick it up.
                        setOnClickListener {
                            collection.toggleLike(voice.name)
                            refresh()
                        }
                    }, LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 44)).apply {
                        marginStart = Ui.dp(context, 8)
                    })
                    // The middle slot takes the remaining width: an edit button for variants,
                    // otherwise a selected label that is blank for other rows, so the hide button
                    // stays at the end.
                    if (variant != null) {
                        addView(Ui.button(context, "Изменить").apply {
                            textSize = 11f
                            minWidth = 0
                            minimumWidth = 0
                            setPadding(Ui.dp(context, 4), 0, Ui.dp(context, 4), 0)
                            setOnClickListener { editVariant(variant) }
                        }, LinearLayout.LayoutParams(0, Ui.dp(context, 44), 1f).apply {
                            marginStart = Ui.dp(context, 8)
                            marginEnd = Ui.dp(context, 8)
                        })
                    } else Ui.text(context, if (isSelected) "Выбран" else "", 12f, Ui.mint, bold = true).also {
                        addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                            marginStart = Ui.dp(context, 10)
                        })
                    }
                    addView(Ui.button(context, if (isHidden) "Вернуть" else "Скрыть").apply {
                        textSize = 12f
                        contentDescription = (if (isHidden) "Вернуть голос: " else "Скрыть голос: ") + voice.name
                        // Hiding removes the voice from every filter except Hidden, which shows
                        // only hidden voices.
                        setOnClickListener {
                            collection.toggleHidden(voice.name)
                            refresh()
                        }
                    }, LinearLayout.LayoutParams(Ui.dp(context, 80), Ui.dp(context, 44)))
                }, margin(8))
                // ListView children need AbsListView layout params.
                layoutParams = AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A transparent window lets the rounded background of root show as the dialog's shape.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Resizes the dialog when the keyboard opens, so the list shrinks instead of hiding under
        // it.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val root = Ui.column(context, 14).apply {
            background = Ui.background(context, Ui.background, 22, true)
        }
        val isLandscape =
            context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        root.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Ui.column(context).apply {
                addView(Ui.text(context, "Выбор голоса", 22f, bold = true))
                addView(Ui.text(context, targetName, 12f, Ui.muted).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.button(context, "×").apply {
                contentDescription = "Закрыть выбор голоса"
                setOnClickListener { dismiss() }
            }, LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 44)))
        })

        // Each keystroke stores the query and refreshes. The id lets editVariant find and clear
        // this field later.
        val search = Ui.edit(context, "", "Голос или персонаж").apply {
            id = R.id.voice_picker_search
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    query = s.toString()
                    refresh()
                }
                override fun afterTextChanged(s: Editable) = Unit
            })
        }
        val filterRow = LinearLayout(context)
        // The position of each label becomes the filter value, so this order must match the
        // numbers tested in refresh.
        listOf("Все", "♥ Любимые", "Назначены", "Скрытые").forEachIndexed { index, label ->
            filters += Ui.button(context, label).apply {
                textSize = 12f
                minimumHeight = Ui.dp(context, 36)
                minHeight = Ui.dp(context, 36)
                minimumWidth = 0
                this.minWidth = 0
                setPadding(Ui.dp(context, 10), 0, Ui.dp(context, 10), 0)
                id = listOf(
                    R.id.voice_filter_all,
                    R.id.voice_filter_liked,
                    R.id.voice_filter_assigned,
                    R.id.voice_filter_hidden
                )[index]
                setOnClickListener {
                    filter = index
                    refresh()
                }
            }
            filterRow.addView(
                filters.last(),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(context, 36)).apply {
                    if (index > 0) marginStart = Ui.dp(context, 6)
                }
            )
        }
        val filterScroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(filterRow)
        }
        // In landscape the search box and filters share one row, 38% and 62% of the width, leaving
        // more height for the list.
        if (isLandscape) {
            root.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(search, LinearLayout.LayoutParams(0, Ui.dp(context, 50), 0.38f))
                addView(filterScroll, LinearLayout.LayoutParams(0, Ui.dp(context, 36), 0.62f).apply {
                    marginStart = Ui.dp(context, 8)
                })
            }, margin(8, 50))
        } else {
            root.addView(search, margin(10, 50))
            root.addView(filterScroll, margin(8, 36))
        }
        // Once count is set, refresh stops returning early.
        count = Ui.text(context, "", 11f, Ui.muted).also { it.id = R.id.voice_picker_count }
        root.addView(count, margin(6))

        list = ListView(context).apply {
            id = R.id.voice_picker_list
            divider = ColorDrawable(Ui.background)
            dividerHeight = Ui.dp(context, 8)
            adapter = this@VoicePickerDialog.adapter
            itemsCanFocus = false
            // A tap selects the voice and calls onPick at once; the dialog stays open so the user
            // can keep comparing.
            setOnItemClickListener { _, _, position, _ ->
                val voice = shown[position]
                selected = voice.name
                onPick(voice)
                refresh()
            }
        }
        root.addView(FrameLayout(context).apply {
            addView(list, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            val empty = Ui.text(context, "Нет подходящих голосов", 15f, Ui.muted).apply {
                gravity = Gravity.CENTER
            }
            addView(empty, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            // The ListView shows this text in place of itself while the adapter has no items.
            list.emptyView = empty
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ).apply { topMargin = Ui.dp(context, 8) })

        root.addView(LinearLayout(context).apply {
            // Shown only when the caller gives a reset callback: clears the selection, lets the
            // caller restore automatic choice, then redraws.
            onReset?.let { reset ->
                addView(Ui.button(context, "Автоматически").apply {
                    id = R.id.voice_picker_auto
                    textSize = 13f
                    setOnClickListener {
                        selected = null
                        reset()
                        refresh()
                    }
                }, LinearLayout.LayoutParams(0, Ui.dp(context, 48), 1f).apply {
                    marginEnd = Ui.dp(context, 8)
                })
            }
            // Custom variants are offered only for Android voices and only when variants are
            // allowed in the list.
            if (!profile.neural && !baseOnly) addView(Ui.button(context, "+ Свой голос").apply {
                id = R.id.voice_variant_create
                textSize = 12f
                minWidth = 0
                minimumWidth = 0
                setPadding(Ui.dp(context, 4), 0, Ui.dp(context, 4), 0)
                setOnClickListener { editVariant(null) }
            }, LinearLayout.LayoutParams(0, Ui.dp(context, 48), 1f).apply {
                marginEnd = Ui.dp(context, 8)
            })
            addView(Ui.button(context, "Готово", Ui.mint).apply {
                id = R.id.voice_picker_done
                setOnClickListener { dismiss() }
            }, LinearLayout.LayoutParams(0, Ui.dp(context, 48), 1f))
        }, margin(10, 48))

        setContentView(root)
        // Closing the dialog also closes any open variant editor and stops a preview that is still
        // speaking.
        setOnDismissListener {
            childDialog?.dismiss()
            speech.stop()
        }
        // First fill of the list, now that count and list exist.
        refresh()
    }

    /**
     * Sizes the window after super.show: width is the screen minus 20dp, capped at 640dp, and
     * height is 90% of the screen, capped at 740dp. For a 1080px-wide screen at density 3 that
     * gives min(1020, 1920) = 1020px.
     */
    override fun show() {
        super.show()
        window?.setLayout(
            minOf(context.resources.displayMetrics.widthPixels - Ui.dp(context, 20), Ui.dp(context, 640)),
            minOf((context.resources.displayMetrics.heightPixels * 0.9f).toInt(), Ui.dp(context, 740))
        )
    }

    /**
     * Maps each voice ID to the names it is assigned to: the neutral voice,
     * every stored profile except the one being edited, and the current
     * [selected] voice under [targetName].
     */
    private fun assignedVoices(): Map<String, List<String>> {
        // Keeps insertion order, so owners are listed neutral first, then roster order, then the
        // target.
        val result = LinkedHashMap<String, MutableList<String>>()
        fun add(id: String?, owner: String) {
            if (id != null) result.getOrPut(id) { mutableListOf() } += owner
        }
        // Left out when picking the neutral voice itself, because the current pick is added under
        // targetName at the end.
        if (!neutral) {
            add(
                speech.selectedNeutralVoice()?.name,
                "Нейтральный"
            )
        }
        // Leaves out the profile being edited, matched by id or by a shared non-null catalogId, so
        // its stored voice does not count; its current choice is added from selected instead.
        CharacterProfiles(context).roster()
            .filterNot { profile ->
                editing != null && (profile.id == editing.id ||
                    editing.catalogId != null && profile.catalogId == editing.catalogId)
            }
            .forEach { profile ->
                val id = if (this.profile.neural) {
                    // Neural voice ids are the profile's neural voice with the supertonic- prefix;
                    // with no stored voice, the role's default voice is used.
                    profile.neuralVoice?.let { "supertonic-$it" }
                        ?: speech.selectedVoice(profile.role)?.name
                } else {
                    // For Android voices the profile stores one voice per engine key; with no
                    // entry, the role's default voice counts.
                    profile.androidVoices[speech.activeVoiceEngineKey]
                        ?: speech.selectedVoice(profile.role)?.name
                }
                add(id, profile.name)
            }
        // add ignores a null id, so an automatic pick adds no owner.
        add(selected, targetName)
        // Removes repeated owner names under one voice, for example two profiles with the same
        // name.
        return result.mapValues { it.value.distinct() }
    }

    private fun refresh() {
        val countLabel = count ?: return
        // Reads the engine's voices again, because the variant editor may have added or changed
        // voices since the last refresh.
        voices = speech.availableVoices.distinctBy { it.name }.let { available ->
            if (baseOnly) available.filterNot { VoiceVariants.isVariant(it.name) } else available
        }
        assignments = assignedVoices()
        val hidden = collection.hidden
        val liked = collection.liked
        val pattern = canonical(query)
        // The hidden test either excludes hidden voices or, under filter 3, keeps only them.
        // Search matches the label, the raw name and the owner names, after canonical is applied
        // to both the query and the text.
        shown = voices.filter { voice ->
            (if (filter == 3) voice.name in hidden else voice.name !in hidden) &&
                (filter != 1 || voice.name in liked) &&
                (filter != 2 || assignments[voice.name].orEmpty().isNotEmpty()) &&
                (pattern.isBlank() ||
                    canonical(
                        "${speech.label(voice)} ${voice.name} ${
                            assignments[voice.name].orEmpty().joinToString(" ")
                        }"
                    ).contains(pattern))
        }.sortedWith(compareByDescending<Voice> { it.name in liked }
            .thenByDescending { assignments[it.name].orEmpty().isNotEmpty() }
            .thenBy { speech.label(it).lowercase() }
            .thenBy { it.name })

        filters.forEachIndexed { index, button ->
            button.isSelected = index == filter
            // The tint shows the active filter; isSelected is also set for state-based styles and
            // accessibility.
            button.backgroundTintList = ColorStateList.valueOf(if (index == filter) Ui.purple else Ui.elevated)
            button.setTextColor(if (index == filter) Ui.background else Ui.ink)
        }
        // The hidden count is over all voices, not just those shown, so it stays the same when
        // switching filters.
        countLabel.text = "Показано ${shown.size} из ${voices.size} · скрыто ${voices.count { it.name in hidden }}"
        adapter.notifyDataSetChanged()
    }

    /**
     * Opens the variant editor. When it returns a variant, the filter and the
     * search are reset so the variant is visible, and it becomes the selected
     * voice. Without a result, a selected variant that was being edited falls
     * back to its base voice.
     */
    private fun editVariant(existing: VoiceVariant?) {
        childDialog = VoiceVariantEditor.show(
            context,
            speech,
            existing,
            selected,
            sample
        ) { variant ->
            val voiceId = variant?.voiceId
                ?: if (existing?.voiceId == selected) existing?.base else selected
            if (variant != null) {
                filter = 0
                // Clearing the search text fires the TextWatcher, which resets query and
                // refreshes.
                window?.decorView?.findViewById<EditText>(R.id.voice_picker_search)?.setText("")
            }
            selected = voiceId
            refresh()
            // onPick runs only if the chosen id is among the voices after refresh, so a base that
            // is not installed is selected but not reported.
            voices.firstOrNull { it.name == voiceId }?.let(onPick)
        }
    }

    /**
     * The heights passed are dp values; a negative height is treated as a layout constant such as
     * WRAP_CONTENT and passed through without dp conversion.
     */
    private fun margin(top: Int, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (height < 0) height else Ui.dp(context, height)
        ).apply { topMargin = Ui.dp(context, top) }
}
