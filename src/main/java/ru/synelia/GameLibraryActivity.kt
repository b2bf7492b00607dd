/*
 * Shows the saved game profiles as a searchable grid of cover cards, with one extra card for
 * adding a game, and lets the user make a profile current. Tapping a card selects that profile
 * through GameProfiles and returns to HomeActivity. Long-pressing a card opens GameEditActivity.
 * The add card and the "+" button launch GamePickerActivity, whose result either adds a catalog
 * entry or opens a dialog for creating a game by hand. In that dialog a cover can be picked
 * through the document picker; it is imported on a background thread and kept as a "photo:" draft.
 * The search query, the picture owner and the draft cover are saved and restored when the activity
 * is recreated.
 */
package ru.synelia

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import android.widget.AbsListView
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import org.json.JSONObject
import ru.synelia.data.GameProfile
import ru.synelia.data.GameProfiles
import ru.synelia.ui.GameCardView
import ru.synelia.ui.LocalPictures
import ru.synelia.ui.Ui

class GameLibraryActivity : ComponentActivity() {
    /**
     * Lazy, so GameProfiles is built with this activity as context only on first use, not while
     * the activity object is being constructed.
     */
    private val games by lazy { GameProfiles(this) }
    /**
     * The filtered list the adapter reads, so grid positions index into it; filter replaces it on
     * every search change.
     */
    private var shown = emptyList<GameProfile>()
    /**
     * Set at the end of grid setup in onCreate; until then it is null and onResume's call does
     * nothing.
     */
    private var refreshGrid: (() -> Unit)? = null
    /**
     * Which existing game an imported picture belongs to; null means the picture is the draft
     * cover for the manual-create dialog.
     */
    private var pictureGameId: String? = null
    private var createDialog: AlertDialog? = null
    private var picturePreview: ImageView? = null
    private var query = ""
    /**
     * The cover handed to games.create: "custom" by default, or "photo:<path>" once a draft
     * picture has been imported.
     */
    private var draftCover = "custom"

    private val pickGame =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            // A "catalog_item" extra wins: it is parsed as JSON and turned into a profile, and a
            // parse or creation failure shows a toast. The return stops a "manual" extra from also
            // being handled.
            val selected = result.data?.getStringExtra("catalog_item")
            if (selected != null) {
                runCatching { games.fromCatalog(JSONObject(selected)) }
                    .onSuccess { openGame(it.id) }
                    .onFailure { Toast.makeText(this, "Не удалось добавить игру", Toast.LENGTH_LONG).show() }
                return@registerForActivityResult
            }
            // Otherwise a "manual" title becomes the query, so the create dialog opens already
            // filled with it.
            result.data?.getStringExtra("manual")?.let { title ->
                query = title
                createManualGame()
            }
        }

    private val choosePicture = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        // The import runs off the main thread, and its result is passed back through runOnUiThread
        // because views and toasts must be touched on the UI thread.
        Thread {
            val saved = runCatching { LocalPictures.importPicture(this, uri) }
            runOnUiThread {
                saved.onSuccess { path ->
                    val ownerId = pictureGameId
                    // With no owner, only the draft and the open dialog's preview change. With an
                    // owner, the cover is stored on that game and the activity is recreated so the
                    // grid rebuilds.
                    if (ownerId == null) {
                        draftCover = "photo:$path"
                        picturePreview?.let { LocalPictures.show(this, it, path) }
                    } else {
                        games.setCover(ownerId, path)
                        recreate()
                    }
                }.onFailure {
                    Toast.makeText(this, it.message ?: "Не удалось загрузить обложку", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved state (first launch) these fall back to an empty query, no owner and the
        // "custom" cover.
        query = savedInstanceState?.getString("query").orEmpty()
        pictureGameId = savedInstanceState?.getString("picture_game_id")
        draftCover = savedInstanceState?.getString("draft_cover") ?: "custom"
        val root = Ui.column(this).apply { setBackgroundColor(Ui.background) }
        Ui.insets(this, root)

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(this@GameLibraryActivity, 16), Ui.dp(this@GameLibraryActivity, 12), Ui.dp(this@GameLibraryActivity, 16), Ui.dp(this@GameLibraryActivity, 12))
            addView(Ui.button(this@GameLibraryActivity, "‹").apply {
                contentDescription = "Вернуться"
                setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(Ui.dp(this@GameLibraryActivity, 48), Ui.dp(this@GameLibraryActivity, 48)))
            addView(Ui.text(this@GameLibraryActivity, "Мои игры", 25f, bold = true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                marginStart = Ui.dp(this@GameLibraryActivity, 14)
            })
            addView(Ui.button(this@GameLibraryActivity, "+", Ui.mint).apply {
                textSize = 25f
                contentDescription = "Добавить игру"
                setOnClickListener { createGame() }
            }, LinearLayout.LayoutParams(Ui.dp(this@GameLibraryActivity, 48), Ui.dp(this@GameLibraryActivity, 48)))
        })

        val search = Ui.edit(this, query, "Найти игру")
        search.id = R.id.game_search
        search.contentDescription = "Поиск игры по названию"
        root.addView(search, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 54)).apply { setMargins(Ui.dp(this@GameLibraryActivity, 16), 0, Ui.dp(this@GameLibraryActivity, 16), Ui.dp(this@GameLibraryActivity, 14)) })

        val grid = GridView(this)
        grid.id = R.id.game_grid
        // For example, 411dp wide gives 411/180 = 2 columns, 1080dp gives 6, which is capped to 5,
        // and 320dp gives 1, which is raised to 2.
        grid.numColumns = (grid.resources.configuration.screenWidthDp / 180).coerceIn(2, 5)
        grid.horizontalSpacing = Ui.dp(this, 12)
        grid.verticalSpacing = Ui.dp(this, 12)
        grid.stretchMode = GridView.STRETCH_COLUMN_WIDTH
        grid.clipToPadding = false
        grid.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 18))

        // A snapshot of all profiles; it is a var so refreshGrid can reload it.
        var all = games.all()
        val adapter = object : BaseAdapter() {
            // One extra trailing cell acts as the "add game" card
            override fun getCount() = shown.size + 1
            override fun getItem(position: Int) = shown.getOrNull(position)
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val game = getItem(position)
                val view = (convertView as? GameCardView) ?: GameCardView(this@GameLibraryActivity)
                val columns = grid.numColumns.coerceAtLeast(1)
                // Until the grid has measured its columns, columnWidth is not positive. The width
                // is then estimated as the screen width minus 16dp of padding on each side and
                // 12dp of spacing per gap, divided by the column count.
                val width = grid.columnWidth.takeIf { it > 0 }
                    ?: ((view.resources.displayMetrics.widthPixels - Ui.dp(this@GameLibraryActivity, 32) - Ui.dp(this@GameLibraryActivity, 12) * (columns - 1)) / columns)
                // Cards are 3:2 tall; a 300px wide column gives a 450px tall card.
                view.layoutParams = AbsListView.LayoutParams(MATCH_PARENT, width * 3 / 2)
                // getItem returns null for the trailing cell, so bind gets null for the add card.
                // A card is highlighted when its id matches the current profile.
                view.bind(game, game?.id == games.current().id)
                // Handlers are cleared and focus is blocked so the recycled card does not take
                // touches itself; the GridView's item listeners receive the clicks instead.
                view.setOnClickListener(null)
                view.setOnLongClickListener(null)
                view.isClickable = false
                view.isLongClickable = false
                view.isFocusable = false
                view.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                return view
            }
        }
        // Case-insensitive substring match on the trimmed text. A blank query matches every title.
        // The value is also stored as query so it is saved and passed to the picker.
        fun filter(value: String) {
            query = value
            shown = all.filter { it.title.lowercase().contains(value.trim().lowercase()) }
            adapter.notifyDataSetChanged()
        }
        // Runs before the adapter is attached, so the first layout already sees the restored
        // query.
        filter(query)
        grid.adapter = adapter
        // Reloads profiles and reapplies the live search text, picking up edits made in other
        // screens.
        refreshGrid = {
            all = games.all()
            filter(search.text.toString())
        }
        // A null item is the add card, which starts game creation.
        grid.setOnItemClickListener { _, _, position, _ -> adapter.getItem(position)?.let { openGame(it.id) } ?: createGame() }
        // Returns true only for a real game, so a long press on the add card is not consumed.
        grid.setOnItemLongClickListener { _, _, position, _ -> adapter.getItem(position)?.let {
            startActivity(Intent(this, GameEditActivity::class.java).putExtra("game_id", it.id))
        } != null }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = filter(s.toString())
            override fun afterTextChanged(s: Editable?) = Unit
        })
        root.addView(grid, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(Ui.text(this, "Зажмите карточку, чтобы изменить или удалить игру", 12f, Ui.muted).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 38)))
        setContentView(root)
    }

    /**
     * Also runs right after onCreate, and again when returning from GameEditActivity.
     */
    override fun onResume() {
        super.onResume()
        refreshGrid?.invoke()
    }

    private fun openGame(id: String) {
        games.select(id)
        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity in the task and drops the
        // activities above it; finish also closes this screen.
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    private fun createGame() {
        // The current search text goes to the picker as its starting query.
        pickGame.launch(Intent(this, GamePickerActivity::class.java).putExtra("query", query))
    }

    private fun createManualGame() {
        // Titles are limited to 80 characters.
        val title = Ui.edit(this, query, "Название игры").apply {
            filters = arrayOf(InputFilter.LengthFilter(80))
        }
        val content = Ui.column(this, 20)
        content.addView(title)
        // A picture chosen from this dialog is a draft for the new game, not a cover for an
        // existing one.
        pictureGameId = null
        val preview = Ui.avatar(this, R.drawable.ic_wave, "Обложка новой игры")
        content.addView(preview, LinearLayout.LayoutParams(Ui.dp(this, 120), Ui.dp(this, 180)).apply { topMargin = Ui.dp(this@GameLibraryActivity, 12); gravity = Gravity.CENTER_HORIZONTAL })
        // Shows a previously imported draft cover again, for example after the activity was
        // recreated.
        if (draftCover.startsWith("photo:")) LocalPictures.show(
            this,
            preview,
            draftCover.removePrefix("photo:")
        )
        // Kept so the choosePicture callback can update the preview once the import finishes.
        picturePreview = preview
        content.addView(Ui.button(this, "Выбрать обложку").apply {
            setOnClickListener {
                pictureGameId = null
                choosePicture.launch(arrayOf("image/*"))
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48)).apply { topMargin = Ui.dp(this@GameLibraryActivity, 8) })

        val dialog = AlertDialog.Builder(this)
            .setTitle("Новая игра")
            .setView(content)
            .setPositiveButton("Создать", null)
            .setNegativeButton("Отмена", null)
            .create()
        createDialog = dialog
        // Replace the default click handler so the dialog stays open on empty input
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (title.text.isNullOrBlank()) {
                    title.error = "Введите название"
                } else {
                    // draftCover is passed unchanged, either "custom" or "photo:<path>".
                    val profile = games.create(title.text.toString(), draftCover)
                    dialog.dismiss()
                    openGame(profile.id)
                }
            }
        }
        dialog.show()
    }

    /**
     * Stores the fields that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("query", query)
        outState.putString("picture_game_id", pictureGameId)
        outState.putString("draft_cover", draftCover)
        super.onSaveInstanceState(outState)
    }
    override fun onDestroy() {
        // Dismissing the dialog here keeps its window from outliving the activity, for example
        // during recreate.
        createDialog?.dismiss()
        super.onDestroy()
    }
}
