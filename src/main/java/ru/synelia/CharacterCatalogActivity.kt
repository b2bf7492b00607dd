/*
 * Shows a searchable grid of catalog characters and lets the user pick one to open in
 * CharacterEditActivity. Each change to the search text runs filter, which replaces `shown`,
 * updates the count label and notifies the adapter, whose tiles are all built from `shown`.
 * Tapping a tile passes the catalog id, plus the id of a matching saved profile if one exists, and
 * then closes this screen. The create button opens the editor with no extras. The query is written
 * to the saved state under "query" and restored in onCreate.
 */
package ru.synelia

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import ru.synelia.core.CharacterProfile
import ru.synelia.core.canonical
import ru.synelia.data.CharacterCatalog
import ru.synelia.data.CharacterProfiles
import ru.synelia.data.GameProfiles
import ru.synelia.ui.CharacterAvatar
import ru.synelia.ui.Ui

class CharacterCatalogActivity : ComponentActivity() {
    private lateinit var search: EditText
    private lateinit var count: TextView
    private lateinit var grid: GridView
    /**
     * Loaded on first access, which is the filter call at the end of onCreate, and then kept for
     * the activity's lifetime; filtering always starts from this full list.
     */
    private val catalog by lazy { CharacterCatalog(this).all() }
    /**
     * The filtered subset that the adapter and click handler index into. filter replaces it before
     * calling notifyDataSetChanged, so positions in the grid always match it.
     */
    private var shown = emptyList<CharacterCatalog.Entry>()
    /**
     * Saved profiles are read once, on first use by existing, and are not reloaded while this
     * activity lives.
     */
    private val saved by lazy { CharacterProfiles(this).all() }
    private val adapter = object : BaseAdapter() {
        override fun getCount() = shown.size
        override fun getItem(position: Int) = shown[position]
        // Stable id is the numeric suffix of the catalog id
        override fun getItemId(position: Int) = shown[position].id.substringAfterLast('-').toLong()
        // Builds a new tile on every call and ignores convertView. The status line checks
        // existing, so characters already saved get a different label.
        override fun getView(position: Int, convertView: View?, parent: android.view.ViewGroup): View {
            val item = shown[position]
            return Ui.column(this@CharacterCatalogActivity).apply {
                background = Ui.background(context, Ui.surface, 18, true); clipToOutline = true
                // The tile takes no focus or clicks itself and blocks them for its children, which
                // leaves touches to the GridView so its onItemClickListener receives them.
                descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                isClickable = false; isFocusable = false; isLongClickable = false
                addView(CharacterAvatar(context).apply { bind(item.profile()) }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this@CharacterCatalogActivity, 150)))
                addView(Ui.text(context, item.name, 16f, bold = true).apply {
                    minLines = 2; maxLines = 2; setPadding(Ui.dp(this@CharacterCatalogActivity, 10), Ui.dp(this@CharacterCatalogActivity, 8), Ui.dp(this@CharacterCatalogActivity, 10), 0)
                }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this@CharacterCatalogActivity, 52)))
                addView(Ui.text(context, if (existing(item) != null) "Добавлен · изменить голос" else "Выбрать голос", 11f, Ui.mint).apply { setPadding(Ui.dp(this@CharacterCatalogActivity, 10), Ui.dp(this@CharacterCatalogActivity, 4), Ui.dp(this@CharacterCatalogActivity, 10), Ui.dp(this@CharacterCatalogActivity, 10)) })
                contentDescription = item.name
            }
        }
        override fun hasStableIds() = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Ui.column(this, 16).apply {
            setBackgroundColor(Ui.background)
            Ui.insets(this@CharacterCatalogActivity, this)
            addView(LinearLayout(this@CharacterCatalogActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Ui.dp(this@CharacterCatalogActivity, 16), Ui.dp(this@CharacterCatalogActivity, 12), Ui.dp(this@CharacterCatalogActivity, 16), Ui.dp(this@CharacterCatalogActivity, 8))
                addView(Ui.button(this@CharacterCatalogActivity, "‹").apply {
                    contentDescription = "Назад"; setOnClickListener { finish() }
                }, android.widget.LinearLayout.LayoutParams(Ui.dp(this@CharacterCatalogActivity, 48), Ui.dp(this@CharacterCatalogActivity, 48)))
                addView(Ui.column(this@CharacterCatalogActivity).apply {
                    addView(Ui.text(this@CharacterCatalogActivity, "Выберите персонажа", 23f, bold = true))
                    addView(Ui.text(this@CharacterCatalogActivity, GameProfiles(this@CharacterCatalogActivity).current().title, 13f, Ui.muted))
                }, android.widget.LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(this@CharacterCatalogActivity, 12) })
            })
            search = Ui.edit(this@CharacterCatalogActivity, "", "Поиск по имени").apply { id = R.id.character_search }
            addView(search, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this@CharacterCatalogActivity, 54)).apply { setMargins(Ui.dp(this@CharacterCatalogActivity, 16), Ui.dp(this@CharacterCatalogActivity, 8), Ui.dp(this@CharacterCatalogActivity, 16), Ui.dp(this@CharacterCatalogActivity, 6)) })
            count = Ui.text(this@CharacterCatalogActivity, "", 12f, Ui.muted).apply { setPadding(Ui.dp(this@CharacterCatalogActivity, 18), 0, Ui.dp(this@CharacterCatalogActivity, 18), Ui.dp(this@CharacterCatalogActivity, 6)) }
            addView(count)
            grid = GridView(this@CharacterCatalogActivity).apply {
                id = R.id.character_grid
                // Aims for roughly 170dp per column: a 400dp screen gives 400/170 = 2 columns,
                // 1000dp gives 5, and 300dp gives 1, which is raised to 2.
                numColumns = (resources.configuration.screenWidthDp / 170).coerceIn(2, 5)
                horizontalSpacing = Ui.dp(this@CharacterCatalogActivity, 10); verticalSpacing = Ui.dp(this@CharacterCatalogActivity, 12)
                setPadding(Ui.dp(this@CharacterCatalogActivity, 16), Ui.dp(this@CharacterCatalogActivity, 4), Ui.dp(this@CharacterCatalogActivity, 16), Ui.dp(this@CharacterCatalogActivity, 12)); clipToPadding = false; adapter = this@CharacterCatalogActivity.adapter
                onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                    val entry = shown[position]
                    // character_id is null when no saved profile matches the entry, so the editor
                    // gets only catalog_id in that case.
                    startActivity(Intent(this@CharacterCatalogActivity, CharacterEditActivity::class.java).putExtra("character_id", existing(entry)?.id).putExtra("catalog_id", entry.id))
                    finish()
                }
            }
            addView(grid, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(Ui.button(this@CharacterCatalogActivity, "+  Создать своего персонажа", Ui.mint).apply {
                id = R.id.create_custom_character
                setOnClickListener {
                    startActivity(Intent(this@CharacterCatalogActivity, CharacterEditActivity::class.java))
                    finish()
                }
            }, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this@CharacterCatalogActivity, 54)).apply { setMargins(Ui.dp(this@CharacterCatalogActivity, 16), Ui.dp(this@CharacterCatalogActivity, 8), Ui.dp(this@CharacterCatalogActivity, 16), Ui.dp(this@CharacterCatalogActivity, 16)) })
        })
        // Registered after the view tree is built, so count and the adapter exist before filter
        // can run.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = filter(s.toString())
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Restores the saved query, or an empty one. filter may run both from the watcher and from
        // the explicit call, which is harmless because it always rebuilds `shown` from the full
        // catalog.
        search.setText(savedInstanceState?.getString("query").orEmpty()); filter(search.text.toString())
    }

    // A catalog entry counts as added when a saved profile links to it or shares one of its names
    private fun existing(entry: CharacterCatalog.Entry): CharacterProfile? = saved.firstOrNull { it.catalogId == entry.id || it.names.intersect(entry.profile().names).isNotEmpty() }
    /**
     * Normalizes both the query and the entry text with canonical, so matching depends only on
     * that normalization. A blank query keeps the whole catalog. Otherwise an entry stays when its
     * name and aliases, joined by a space, contain the query. An empty result switches the label
     * to the prompt to create a character.
     */
    private fun filter(query: String) {
        val q = query.canonical()
        shown = catalog.filter { q.isBlank() || "${it.name} ${it.aliases}".canonical().contains(q) }
        count.text = if (shown.isEmpty()) "Персонаж не найден — можно создать своего" else "Персонажей: ${shown.size} · выбери портрет"
        adapter.notifyDataSetChanged()
    }
    /**
     * Stores the current search text under the same "query" key that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) { outState.putString("query", search.text.toString()); super.onSaveInstanceState(outState) }
}
