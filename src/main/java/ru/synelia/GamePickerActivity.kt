/*
 * Shows a full-screen catalog search in which typing queries the community API on a background
 * pool and lists each returned game as a tappable card. Text changes call schedule, which
 * debounces through the main-thread handler, raises sequence and posts a Runnable that runs the
 * request on worker and then posts the result back. Only a reply whose captured number still
 * equals sequence touches the views. Picking a card or confirming a custom name finishes with
 * RESULT_OK, carrying either the "catalog_item" JSON or a "manual" title.
 */
package ru.synelia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

import ru.synelia.community.CommunityApi
import ru.synelia.data.GamePresets
import ru.synelia.ui.CatalogArt
import ru.synelia.ui.GameArt
import ru.synelia.ui.Ui

/** Полноэкранный поиск игры в каталоге. */
class GamePickerActivity : ComponentActivity() {
    private lateinit var search: EditText
    private lateinit var status: TextView
    private lateinit var results: LinearLayout
    /**
     * All view updates from the background request are posted through this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Two threads, so an older request can still be running while a newer one starts; the sequence
     * check makes sure only the newer reply is shown.
     */
    private val worker: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * The debounce Runnable that has not fired yet, kept so the next keystroke can cancel it
     * before it starts a request.
     */
    private var pending: Runnable? = null
    /**
     * Generation counter, raised by every schedule call and by onDestroy, so any reply captured
     * under an older value is dropped.
     */
    private var sequence = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.column(this)
        root.setBackgroundColor(Ui.background)
        Ui.insets(this, root)

        val top = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(this@GamePickerActivity, 16), Ui.dp(this@GamePickerActivity, 10), Ui.dp(this@GamePickerActivity, 16), Ui.dp(this@GamePickerActivity, 12))
        }
        top.addView(Ui.button(this, "‹").apply { contentDescription = "Назад"; setOnClickListener { finish() } }, LinearLayout.LayoutParams(Ui.dp(this@GamePickerActivity, 48), Ui.dp(this@GamePickerActivity, 48)))
        top.addView(Ui.text(this, "Добавить игру", 23f, bold = true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(this@GamePickerActivity, 12) })
        root.addView(top)

        val form = Ui.column(this, 20)
        form.addView(Ui.text(this, "НАЙДИ СВОЮ ИГРУ", 10f, Ui.mint, true))
        form.addView(Ui.text(this, "С чего начнём?", 29f, bold = true), margin(8))
        form.addView(Ui.text(this, "Название, год и доступная обложка — в одной карточке.", 13f, Ui.muted), margin(6))
        // The saved-state query takes priority over the launching intent's "query" extra, and an
        // empty field is used when neither exists.
        search = Ui.edit(this, savedInstanceState?.getString("query") ?: intent.getStringExtra("query").orEmpty(), "Например, The Witcher 3").apply {
            id = R.id.catalog_search
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        form.addView(search, margin(18))
        status = Ui.text(this, "", 12f, Ui.muted)
        form.addView(status, margin(9))
        root.addView(form)

        results = Ui.column(this, 20)
        root.addView(ScrollView(this).apply { addView(results) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(Ui.button(this, "Не нашёл игру? Создать свою").apply {
            textSize = 12f
            setOnClickListener {
                val edit = Ui.edit(this@GamePickerActivity, search.text.toString(), "Название игры")
                AlertDialog.Builder(this@GamePickerActivity).setTitle("Своя игра").setView(edit).setNegativeButton("Отмена", null)
                    .setPositiveButton("Добавить") { _, _ -> if (!edit.text.isBlank()) { setResult(Activity.RESULT_OK, Intent().putExtra("manual", edit.text.toString().take(80))); finish() } }.show()
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48)).apply { setMargins(Ui.dp(this@GamePickerActivity, 20), Ui.dp(this@GamePickerActivity, 8), Ui.dp(this@GamePickerActivity, 20), Ui.dp(this@GamePickerActivity, 6)) })
        root.addView(Ui.text(this, "Каталог: Wikidata · CC0. Картинки: Commons, PD / CC0.", 10f, Ui.muted).apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, Ui.dp(this@GamePickerActivity, 12)) })
        setContentView(root)

        // Every edit restarts the 450 ms delay, so typing "witch" quickly sends one request, 450
        // ms after the last key.
        search.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}; override fun afterTextChanged(s: Editable?) {}; override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) { schedule() } })
        // The keyboard search action skips the delay, and returning true consumes the event.
        search.setOnEditorActionListener { _, _, _ -> schedule(0); true }
        // Runs once at start: a restored or passed query of two or more characters searches at
        // once, and otherwise the suggestion list appears.
        schedule(0)
    }

    private fun margin(top: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(this@GamePickerActivity, top) }

    /**
     * The sequence is raised before the length check. A trimmed query such as "a" shows
     * suggestions, and it also makes any in-flight reply for an older query stale.
     */
    private fun schedule(delay: Long = 450) {
        // This only removes a Runnable that has not started yet; a request already handed to
        // worker keeps running, and its result is filtered later.
        pending?.let(handler::removeCallbacks)
        val expected = ++sequence
        val query = search.text.toString().trim()
        if (query.length < 2) { suggestions(); return }
        status.text = "Ищу игры…"
        pending = Runnable { worker.execute {
            // runCatching turns network errors, and a response without "items", into the failure
            // branch. Uri.encode escapes the query for the URL.
            val result = runCatching { CommunityApi(this).request("/catalog/games?q=" + Uri.encode(query), auth = false).getJSONArray("items") }
            // Runs on the main thread, and drops the reply if the activity is gone or a newer
            // schedule call changed sequence meanwhile.
            handler.post { if (!isDestroyed && expected == sequence) {
                results.removeAllViews()
                result.onSuccess { items ->
                    status.text = if (items.length() == 0) "Ничего не найдено. Попробуй другое название." else "Найдено: ${items.length()} · выбери игру"
                    // Cards are appended in the order the API returned them.
                    for (i in 0 until items.length()) card(items.getJSONObject(i))
                }.onFailure { status.text = "Каталог недоступен. Повтори поиск или создай свою игру." }
            } }
        } }
        // Posts the Runnable assigned just above, so this is the only debounce waiting in the
        // handler.
        handler.postDelayed(pending!!, delay)
    }

    /**
     * Replaces the results with fixed example queries. Tapping one sets the field's text, which
     * fires the watcher and searches after the usual delay.
     */
    private fun suggestions() {
        results.removeAllViews(); status.text = "Введи хотя бы две буквы. Можно на русском или английском."
        results.addView(Ui.text(this, "Попробуй найти", 18f, bold = true))
        listOf("Grand Theft Auto", "Red Dead Redemption", "The Witcher", "Cyberpunk", "Minecraft").forEach { query ->
            results.addView(Ui.button(this, "$query  ↗").apply { setOnClickListener { search.setText(query); search.setSelection(query.length) } }, margin(10))
        }
    }

    /**
     * Builds one result row. Tapping it records the item through CatalogArt.remember and returns
     * the whole JSON object as a string before finishing.
     */
    private fun card(item: JSONObject) {
        val card = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(Ui.dp(this@GamePickerActivity, 12), Ui.dp(this@GamePickerActivity, 12), Ui.dp(this@GamePickerActivity, 12), Ui.dp(this@GamePickerActivity, 12))
            background = Ui.background(this@GamePickerActivity, Ui.surface, 18, true)
            contentDescription = "Добавить ${item.getString("title")}"; isClickable = true; isFocusable = true
            setOnClickListener { CatalogArt.remember(this@GamePickerActivity, item); setResult(Activity.RESULT_OK, Intent().putExtra("catalog_item", item.toString())); finish() }
        }
        val poster = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; background = Ui.background(this@GamePickerActivity, Ui.elevated, 12); clipToOutline = true; setPadding(Ui.dp(this@GamePickerActivity, 5), Ui.dp(this@GamePickerActivity, 5), Ui.dp(this@GamePickerActivity, 5), Ui.dp(this@GamePickerActivity, 5)) }
        // A title recognized by GamePresets uses bundled art instead of the catalog poster; the
        // "gta6" preset maps to the "coast" art key.
        val preset = GamePresets.identify(item.getString("title"))
        if (preset != null) GameArt.show(this, poster, if (preset == "gta6") "coast" else "preset:$preset")
        else if (!item.isNull("poster")) CatalogArt.remember(this, item) else poster.setImageResource(R.drawable.ic_wave)
        card.addView(poster, LinearLayout.LayoutParams(Ui.dp(this, 68), Ui.dp(this, 102)))
        val body = Ui.column(this)
        body.addView(Ui.text(this, item.getString("title"), 16f, bold = true).apply { maxLines = 2 })
        // The localized title is added only when it is non-blank and differs from the main title.
        if (item.optString("localized_title").isNotBlank() && item.optString("localized_title") != item.getString("title")) body.addView(Ui.text(this, item.optString("localized_title"), 11f, Ui.muted).apply { maxLines = 1 }, margin(3))
        // For example, year "2015" gives "2015 · Видеоигра", and a blank year gives just
        // "Видеоигра".
        body.addView(Ui.text(this, item.optString("year") + if (item.optString("year").isNotBlank()) " · Видеоигра" else "Видеоигра", 11f, Ui.mint), margin(7))
        // Only catalog posters are fetched over the network, so only they get the status and retry
        // line.
        if (preset == null && !item.isNull("poster")) {
            val action = Ui.text(this, "Загружаю картинку…", 10f, Ui.muted); body.addView(action, margin(4))
            // The callback hides the label on success. On failure it turns the label into a purple
            // retry hint, and tapping it calls load again.
            fun load() { action.visibility = View.VISIBLE; action.text = "Загружаю картинку…"; CatalogArt.show(this, poster, item.getString("id")) { ok -> action.visibility = if (ok) View.GONE else View.VISIBLE; action.text = "Картинка не загрузилась · повторить"; action.setTextColor(Ui.purple) } }
            action.setOnClickListener { load() }; load()
        }
        card.addView(body, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(this@GamePickerActivity, 12) })
        card.addView(Ui.text(this, "›", 28f, Ui.muted))
        results.addView(card, margin(10))
    }

    /**
     * Saves the untrimmed field text; onCreate restores it and searches again.
     */
    override fun onSaveInstanceState(outState: Bundle) { outState.putString("query", search.text.toString()); super.onSaveInstanceState(outState) }
    /**
     * Raising sequence first makes any reply already queued on the handler fail its check. After
     * that, pending callbacks are cleared and the pool is interrupted.
     */
    override fun onDestroy() { sequence++; handler.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy() }
}
