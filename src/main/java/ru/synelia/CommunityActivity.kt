/*
 * Runs the player-made voice pack screens: the catalog feed, pack details with comments and
 * reactions, publishing, the versions installed on the phone, and the account and sign-in flow.
 * Every page method clears the single scrolling body and rebuilds it in code. It sets `page` and
 * usually bumps `navigationSequence`, and asynchronous callbacks compare these to drop results
 * meant for a screen the user has left. Network and disk work goes through runTask on a
 * three-thread pool, and results come back through the main-looper handler, which ignores them
 * once `closed` is set. Sign-in stores a pending device-code flow through beginLogin, and
 * pollLogin polls it until a session is saved. Version choices are saved locally before upload and
 * resent by retrySelections.
 */
package ru.synelia

import android.app.AlertDialog
import android.content.SharedPreferences
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import org.json.JSONArray
import org.json.JSONObject
import ru.synelia.community.BrowserLogin
import ru.synelia.community.CommunityApi
import ru.synelia.community.CommunityError
import ru.synelia.community.CommunityMessages
import ru.synelia.community.DeviceIdentity
import ru.synelia.community.GameVersions
import ru.synelia.data.CharacterCatalog
import ru.synelia.data.GameProfile
import ru.synelia.data.GameProfiles
import ru.synelia.ui.GameArt
import ru.synelia.ui.SubscriptionCard
import ru.synelia.ui.SubscriptionStatus
import ru.synelia.ui.Ui
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets
import kotlin.text.Regex

class CommunityActivity : ComponentActivity() {
  /**
   * Both are created on first use, which is in onCreate, so they get the activity as a context
   * that is already attached.
   */
  internal val api by lazy { CommunityApi(this) }
  internal val games by lazy { GameProfiles(this) }
  /**
   * This is the only background executor. runTask, image downloads, publishing, selection sync and
   * retries all share its three threads, and onDestroy stops it with shutdownNow, which also
   * interrupts running jobs.
   */
  private val worker = Executors.newFixedThreadPool(3)
  /**
   * Worker threads make every view change through this main-thread handler. onDestroy clears its
   * queue so delayed searches and login polls are dropped.
   */
  internal val handler = Handler(Looper.getMainLooper())

  private lateinit var body: LinearLayout
  private lateinit var headerTitle: TextView
  /**
   * This is the status line under the body. runTask writes its progress label here, clears it on
   * success and replaces it with an error message on failure.
   */
  lateinit var state: TextView
  private lateinit var transferState: TextView
  internal lateinit var account: Button
  internal var dialog: Dialog? = null
  /**
   * The code uses four values: "feed", "detail", "account" and "installed". The back button,
   * onConfigurationChanged, loadGames, routeTitle and several callbacks branch on it.
   */
  internal var page = "feed"
  /**
   * Incremented by feed, openPack, installed and accountPage. A request captures the value when it
   * starts and draws its result only if the value is still the same, so a late response cannot
   * overwrite a newer page.
   */
  internal var navigationSequence = 0L
  /**
   * This is separate from navigationSequence because typing in search reloads results without
   * navigating. Each feedLoad takes the next token, and only the response carrying the latest
   * token is drawn.
   */
  internal var feedLoad = 0L
  /**
   * It is volatile because the publish cancel check passed to withTransfer reads it outside the
   * main thread, while onDestroy writes it on the main thread.
   */
  @Volatile internal var closed = false
  /**
   * Set while a delayed poll is scheduled or running, so repeated pollLogin calls from onResume,
   * onNewIntent and the account page never stack up parallel polls.
   */
  private var polling = false
  internal var feedQuery = ""
  internal var favorite = false
  internal var mine = false
  private var newest = false
  /**
   * Holds the pending debounced search, so the next keystroke can cancel it before it runs.
   */
  private var searchWork: Runnable? = null
  /**
   * Set when the account web page opens in a browser. onResume clears it and redraws the account
   * page if that page is still shown, so subscription changes made there appear on return.
   */
  private var reloadAccountOnResume = false
  internal var game: JSONObject? = null
  internal var gameList: List<JSONObject> = emptyList()
  /**
   * The pack JSON on the detail page, or null on other pages. Reactions change this same object in
   * place, and comment and portrait callbacks compare its id with their pack to discard late
   * results.
   */
  private var detail: JSONObject? = null
  /**
   * Maps a transfer id to its progress label. It is changed only inside handler posts, so it is
   * touched only on the main thread.
   */
  private val transfers = mutableMapOf<String, String>()

  /**
   * Handles the picker result. A "catalog_item" JSON takes precedence over a "manual" title, and
   * if neither is present nothing happens. The game is then created on the server, selected and
   * its feed shown.
   */
  private val pickGame = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) { result ->
    if (result.resultCode == RESULT_OK) {
      val catalogItem = result.data?.getStringExtra("catalog_item")?.let(::JSONObject)
      (catalogItem?.getString("title") ?: result.data?.getStringExtra("manual"))?.let { title ->
        // The game is created on the server and linked to a local game, then the catalog reloads.
        runTask("Добавляю игру…", CommunityActivityPickGameCreate(title, catalogItem, this), CommunityActivityPickGameAdded(this))
      }
    }
  }

  /**
   * The frame and offline home are drawn first so there is something on screen before any network
   * call. The "subscription" extra then opens the account page directly; otherwise the catalog is
   * loaded.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    shell()
    offlineHome()
    if (intent.getBooleanExtra("subscription", false)) accountPage() else loadGames()
  }

  override fun onResume() {
    super.onResume()
    // Returning from the browser resumes polling a pending sign-in. pollLogin returns at once when
    // there is no pending flow.
    pollLogin()
    if (reloadAccountOnResume) {
      reloadAccountOnResume = false
      if (page == "account") accountPage()
    }
    // Pending version selections that earlier failed to upload are retried on every resume while
    // signed in.
    if (api.signedIn) retrySelections()
  }

  /**
   * Rebuilds the current page from stored state, because the account layouts choose horizontal or
   * vertical arrangement from the orientation. The offline home is not in the list and is left as
   * is.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    when (page) {
      "detail" -> detail?.let { showPack(it) }
      "account" -> accountPage()
      "feed" -> feed()
      "installed" -> installed()
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // A returning link must match the state saved in the pending login. On a mismatch the whole
    // intent is ignored, including its subscription extra and the poll. An intent without data
    // skips the check.
    intent.data?.let { callback ->
      if (!BrowserLogin.validReturn(
          callback,
          api.pending()?.optString("state")
        )
      ) return
    }
    if (intent.getBooleanExtra("subscription", false)) accountPage()
    pollLogin()
  }

  /**
   * `closed` is set before anything else, so handler posts and worker callbacks that check it stop
   * touching views that are being torn down.
   */
  override fun onDestroy() {
    closed = true
    handler.removeCallbacksAndMessages(null)
    worker.shutdownNow()
    dialog?.dismiss()
    super.onDestroy()
  }

  /**
   * Full-width, wrap-height parameters with a top margin in dp, 10 by default. A new object is
   * made on each call because callers sometimes change it, for example by setting a fixed height.
   */
  private fun margin(top: Int = 10) = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
  ).apply { topMargin = Ui.dp(this@CommunityActivity, top) }

  /**
   * Builds the fixed frame: a header row with back button, title and account button, then the
   * hidden transfer line, the body inside a ScrollView with weight 1 so it fills the remaining
   * height, and the status line at the bottom.
   */
  private fun shell() {
    val root = Ui.column(this).apply {
      setBackgroundColor(Ui.background)
      Ui.insets(this@CommunityActivity, this)
    }
    root.addView(LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      setPadding(
        Ui.dp(this@CommunityActivity, 16), Ui.dp(this@CommunityActivity, 8),
        Ui.dp(this@CommunityActivity, 16), Ui.dp(this@CommunityActivity, 8)
      )
      addView(Ui.button(this@CommunityActivity, "‹").apply {
        contentDescription = "Назад"
        setOnClickListener {
          // `&&` binds tighter than `||`. On the feed the activity closes. On the account page it
          // closes only when it was opened with the subscription extra. Every other case returns
          // to the feed.
          if (page == "feed" || page == "account" && intent.getBooleanExtra("subscription", false)) finish() else feed()
        }
      }, LinearLayout.LayoutParams(Ui.dp(this@CommunityActivity, 48), Ui.dp(this@CommunityActivity, 48)))
      headerTitle = Ui.text(this@CommunityActivity, "Сообщество", 23f, bold = true)
      addView(headerTitle, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        marginStart = Ui.dp(this@CommunityActivity, 12)
      })
      // The label comes from the sign-in state at creation. runTask changes it to the sign-in text
      // on a 401, and pollLogin changes it back after a successful login.
      account = Ui.button(this@CommunityActivity, if (api.signedIn) "Аккаунт" else "Войти").apply {
        id = R.id.community_account
        setOnClickListener { accountPage() }
      }
      addView(account)
    })
    transferState = Ui.text(this, "", 12f, Ui.mint).apply {
      visibility = View.GONE
      setPadding(
        Ui.dp(this@CommunityActivity, 16), Ui.dp(this@CommunityActivity, 4),
        Ui.dp(this@CommunityActivity, 16), Ui.dp(this@CommunityActivity, 8)
      )
    }
    root.addView(transferState)
    body = Ui.column(this, 16)
    root.addView(ScrollView(this).apply { isFillViewport = true; addView(body) },
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
    )
    state = Ui.text(this, "", 12f, Ui.muted).apply {
      setPadding(
        Ui.dp(this@CommunityActivity, 16), Ui.dp(this@CommunityActivity, 6),
        Ui.dp(this@CommunityActivity, 16), Ui.dp(this@CommunityActivity, 10)
      )
    }
    root.addView(state)
    setContentView(root)
  }

  /**
   * Shorthand for callers that need no cleanup step between the response and the result handling.
   */
  private fun runTask(
    label: String, work: () -> JSONObject, done: (JSONObject) -> Unit
  ) {
    runTask(label, work, CommunityActivityRunTaskNoop, done)
  }

  /**
   * Shows the label, runs work on the pool, then on the main thread runs finish, then either done
   * with the JSON or error handling. For example, a failing request shows its error text through
   * CommunityMessages instead of calling done.
   */
  private fun runTask(
    label: String,
    work: () -> JSONObject,
    finish: () -> Unit,
    done: (JSONObject) -> Unit
  ) {
    state.text = label
    worker.execute {
      // runCatching captures every exception from work, network and parsing errors alike, so the
      // worker thread never dies and the failure reaches the main thread as a Result.
      val result = runCatching(work)
      handler.post {
        if (closed) return@post
        // finish runs before both success and failure, which lets callers re-enable a disabled
        // button whatever the outcome.
        finish()
        result.onSuccess {
          state.text = ""
          // Exceptions thrown while drawing the response, such as a missing JSON key in getString,
          // are shown in the status line instead of crashing the main thread.
          try {
            done(it)
          } catch (error: Exception) {
            state.text = error.message ?: "Не удалось прочитать ответ сервера"
          }
        }.onFailure { error ->
          if (error is CommunityError && error.code == 401) {
            account.text = "Войти"
            if (page == "account" && !api.signedIn) accountPage()
          }
          state.text = CommunityMessages.text(error.message)
        }
      }
    }
  }

  /**
   * Turns a JSONArray into a list of objects. getJSONObject throws if any element is not an
   * object, so one malformed item fails the whole list.
   */
  private fun items(array: JSONArray) = (0 until array.length()).map(array::getJSONObject)

  /**
   * Can be called from any thread, since the change is posted to the handler. A null label removes
   * the entry. With "upload" and one other id active, the line shows two rows joined by a newline,
   * and it is hidden once the map is empty.
   */
  fun transferProgress(id: String, label: String?) {
    handler.post {
      if (closed) return@post
      if (label == null) transfers.remove(id) else transfers[id] = label
      transferState.text = transfers.values.joinToString("\n")
      transferState.visibility = if (transfers.isEmpty()) View.GONE else View.VISIBLE
    }
  }

  // Key-sorted JSON, so that equal payloads always give the same fingerprint.
  private fun canonical(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
      "${JSONObject.quote(it)}:${canonical(value.get(it))}"
    }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") {
      // Array order is kept and only object keys are sorted. For example {"b":1,"a":[2,"x"]}
      // becomes {"a":[2,"x"],"b":1}.
      canonical(value.get(it))
    }
    is String -> JSONObject.quote(value)
    // A Kotlin null and JSONObject.NULL both print as null, so a payload that holds either form
    // gives the same text.
    null, JSONObject.NULL -> "null"
    else -> value.toString()
  }

  /**
   * A flat text button in mint with a transparent background, used for secondary actions such as
   * sort options and the game list.
   */
  private fun link(label: String, action: () -> Unit) = Ui.button(this, label).apply {
    textSize = 12f
    setTextColor(Ui.mint)
    background = ColorDrawable(Color.TRANSPARENT)
    setOnClickListener { action() }
  }

  /**
   * Must be called after `page` is set, because the account button is hidden only while the
   * account page itself is showing.
   */
  private fun routeTitle(title: String) {
    headerTitle.text = title
    account.visibility = if (page == "account") View.GONE else View.VISIBLE
  }

  /**
   * Replaces the card background from Ui.card with a diagonal gradient, rounded corners and a thin
   * border; padding is 20 by default.
   */
  private fun gradientCard(padding: Int = 20) = Ui.card(this, padding).apply {
    background = GradientDrawable(
      GradientDrawable.Orientation.TL_BR,
      intArrayOf(0xFF213B3C.toInt(), Ui.surface)
    ).apply {
      cornerRadius = Ui.dp(this@CommunityActivity, 23).toFloat()
      setStroke(Ui.dp(this@CommunityActivity, 1), 0xFF375454.toInt())
    }
  }

  private fun accountArt(height: Int) = ImageView(this).apply {
    setImageResource(R.drawable.account_hero)
    scaleType = ImageView.ScaleType.CENTER_CROP
    contentDescription = "Игры и голоса Титрика"
    layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this@CommunityActivity, height)
    )
  }

  private fun metric(value: String, label: String) = Ui.column(this, 10).apply {
    background = Ui.background(this@CommunityActivity, Ui.elevated, 14)
    addView(Ui.text(this@CommunityActivity, value, 18f, Ui.mint, true))
    addView(Ui.text(this@CommunityActivity, label, 10f, Ui.muted))
  }

  /**
   * With no game selected, the current local game is used. Otherwise it looks for a local game
   * whose community key equals the selected remote id. If none is found, or GameArt.show returns
   * false, the hero drawable is shown.
   */
  private fun gamePoster(image: ImageView) {
    val selectedGame = game
    val localGame = if (selectedGame == null) {
      games.current()
    } else {
      games.all().firstOrNull { games.communityKey(it) == selectedGame.optString("id") }
    }
    if (localGame == null || !GameArt.show(this, image, localGame.cover)) {
      image.setImageResource(R.drawable.account_hero)
    }
  }

  /**
   * The first screen, drawn before any request. It does not change `page`, so in onCreate it stays
   * at "feed" and the back button closes the activity.
   */
  private fun offlineHome() {
    body.removeAllViews()
    routeTitle("Сообщество")
    body.addView(gradientCard().apply {
      addView(accountArt(160))
      addView(Ui.text(this@CommunityActivity, "Найди своё звучание", 27f, bold = true), margin())
      addView(Ui.text(this@CommunityActivity, "Версии любимых игр, созданные игроками.", 14f, Ui.muted), margin(5))
      addView(Ui.button(this@CommunityActivity, "Открыть каталог", Ui.mint).apply {
        setOnClickListener { loadGames() }
      }, margin(18))
    })
    body.addView(link("Сборки на этом телефоне  ↗") { installed() }.apply {
      id = R.id.community_installed
    }, margin())
  }

  /**
   * The first time, it selects the remote game matching the stored community key, or else the
   * first one in the list. A game that is already chosen is kept. The feed is redrawn only if the
   * user is still on it.
   */
  fun loadGames() = runTask("Загружаю каталог…", { api.request("/games") }) {
    gameList = items(it.getJSONArray("items"))
    val stored = games.communityKey()
    if (game == null) game = gameList.firstOrNull { it.getString("id") == stored } ?: gameList.firstOrNull()
    if (page == "feed") feed()
  }

  /**
   * Rebuilds the whole feed page from the filter fields. Bumping the sequence and clearing detail
   * makes requests and portrait or comment callbacks from the previous screen discard their
   * results.
   */
  fun feed() {
    navigationSequence += 1
    page = "feed"
    body.removeAllViews()
    detail = null
    routeTitle("Сообщество")
    body.addView(gradientCard(18).apply {
      addView(LinearLayout(this@CommunityActivity).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(ImageView(this@CommunityActivity).apply {
          scaleType = ImageView.ScaleType.CENTER_CROP
          clipToOutline = true
          background = Ui.background(this@CommunityActivity, Ui.elevated, 14)
          gamePoster(this)
        }, LinearLayout.LayoutParams(Ui.dp(this@CommunityActivity, 82), Ui.dp(this@CommunityActivity, 123)))
        addView(Ui.column(this@CommunityActivity).apply {
          addView(Ui.text(this@CommunityActivity, "СОЗДАНО ИГРОКАМИ", 9f, Ui.mint, true))
          addView(Ui.text(this@CommunityActivity, "Твоя игра.\nНовое звучание.", 25f, bold = true), margin(7))
          addView(Ui.text(this@CommunityActivity, "Выбирай голоса и характеры по своему вкусу.", 12f, Ui.muted), margin(7))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
          marginStart = Ui.dp(this@CommunityActivity, 16)
        })
      })
      addView(Ui.button(this@CommunityActivity, "${game?.optString("title") ?: "Выбрать игру"}   ▾").apply {
        id = R.id.community_game
        textSize = 13f
        maxLines = 2
        setOnClickListener { chooseGame() }
      }, margin(16))
      addView(Ui.button(this@CommunityActivity, "+  Поделиться своей озвучкой", Ui.mint).apply {
        id = R.id.community_publish
        textSize = 14f
        setOnClickListener { publishForm(null) }
      }, margin(9))
    })
    body.addView(LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      addView(Ui.text(this@CommunityActivity, "Сборки", 22f, bold = true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      addView(link("На телефоне  ↗") { installed() }.apply { id = R.id.community_installed })
    }, margin(18))
    body.addView(LinearLayout(this).apply {
      fun tab(label: String, selected: Boolean, action: () -> Unit) = Ui.button(
        this@CommunityActivity, label, if (selected) Ui.purple else null
      ).apply {
        textSize = 12f; minWidth = 0; minimumWidth = 0
        setPadding(Ui.dp(this@CommunityActivity, 8), 0, Ui.dp(this@CommunityActivity, 8), 0)
        setOnClickListener { action() }
        addView(this, LinearLayout.LayoutParams(0, Ui.dp(this@CommunityActivity, 42), 1f).apply {
          marginEnd = Ui.dp(this@CommunityActivity, 5)
        })
      }
      // "All" clears both filters. The other two tabs are mutually exclusive and need sign-in.
      // When signed out, needLogin moves to the account page and the filter is left as it was.
      tab("Все", !favorite && !mine) { favorite = false; mine = false; feed() }
      tab("Избранное", favorite) { if (!needLogin()) { favorite = true; mine = false; feed() } }
      tab("Мои", mine) { if (!needLogin()) { mine = true; favorite = false; feed() } }
    }, margin(6))
    val query = Ui.edit(this, feedQuery, "Поиск по названию сборки").apply {
      id = R.id.community_search
      inputType = InputType.TYPE_CLASS_TEXT
    }
    body.addView(query, margin(12))
    val sort = LinearLayout(this).apply {
      addView(link(if (!newest) "● Популярные" else "Популярные") { newest = false; feed() },
        LinearLayout.LayoutParams(0, Ui.dp(this@CommunityActivity, 42), 1f))
      addView(link(if (newest) "● Сначала новые" else "Сначала новые") { newest = true; feed() },
        LinearLayout.LayoutParams(0, Ui.dp(this@CommunityActivity, 42), 1f))
    }
    body.addView(sort)
    val results = Ui.column(this)
    body.addView(results, margin(2))
    // Debounce: each change stores the query at once, cancels the pending search and schedules a
    // new one 400 ms later. Typing three letters quickly sends one request. The runnable checks
    // the page so a search queued before leaving the feed does nothing.
    query.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        feedQuery = s.toString()
        searchWork?.let(handler::removeCallbacks)
        searchWork = Runnable { if (page == "feed") feedLoad(results) }
        handler.postDelayed(searchWork!!, 400)
      }
      override fun afterTextChanged(s: Editable?) = Unit
    })
    feedLoad(results)
  }

  /**
   * Nothing loads until a game is selected. For game id "g1", the popular sort and query "a b",
   * the path is /packs?game_id=g1&favorite=false&mine=false&sort=popular&q=a%20b.
   */
  private fun feedLoad(results: LinearLayout) {
    val selected = game ?: return
    val token = ++feedLoad
    val requestNavigation = navigationSequence
    val path = "/packs?game_id=${Uri.encode(selected.getString("id"))}" +
      "&favorite=$favorite&mine=$mine&sort=${if (newest) "new" else "popular"}" +
      "&q=${Uri.encode(feedQuery)}"
    // Both checks are needed. The sequence rejects responses from before a navigation, and the
    // token rejects an older search response that arrives after a newer one.
    runTask("Загружаю сборки…", CommunityActivityFeedQuery(this, path), CommunityActivityFeedResult(this, requestNavigation, token, results))
  }

  /**
   * Appends to the container and does not clear it, so the "more" button can reuse it. It runs
   * inside runTask's done, so a missing required key shows an error in the status line. The
   * empty-state text checks a query first, then favorites, then "mine".
   */
  fun showCards(result: JSONObject, container: LinearLayout) {
    val entries = items(result.getJSONArray("items"))
    if (entries.isEmpty()) container.addView(Ui.card(this, 20).apply {
      addView(Ui.text(
        this@CommunityActivity,
        when {
          feedQuery.isNotBlank() -> "Ничего не нашлось"
          favorite -> "Сохраняй лучшее"
          mine -> "Здесь будут твои сборки"
          else -> "Здесь начинается новая озвучка"
        },
        21f, bold = true
      ))
      addView(Ui.text(
        this@CommunityActivity,
        when {
          feedQuery.isNotBlank() -> "Попробуй другое название."
          favorite -> "Добавь понравившуюся сборку в избранное на сайте или в приложении."
          else -> "Поделись своим составом персонажей — другие игроки смогут его попробовать."
        },
        13f, Ui.muted
      ), margin(8))
    }, margin(10))
    entries.forEach { pack ->
      container.addView(Ui.card(this, 16).apply {
        addView(LinearLayout(this@CommunityActivity).apply {
          addView(ImageView(this@CommunityActivity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = Ui.background(this@CommunityActivity, Ui.elevated, 14)
            clipToOutline = true
            gamePoster(this)
            val cover = pack.optString("cover")
            // Only "asset:" followed by exactly 64 lowercase hex characters is downloaded. Any
            // other cover keeps the game poster, and a failed download or decode gives null, which
            // also keeps the poster.
            if (cover.matches(
                Regex("asset:[a-f0-9]{64}")
              )) {
              worker.execute {
                val bitmap = runCatching {
                  val bytes = api.image(cover.removePrefix("asset:"))
                  BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }.getOrNull()
                this@CommunityActivity.handler.post {
                  if (!closed && bitmap != null) { tag = null; setImageBitmap(bitmap) }
                }
              }
            }
          }, LinearLayout.LayoutParams(Ui.dp(this@CommunityActivity, 72), Ui.dp(this@CommunityActivity, 108)))
          addView(Ui.column(this@CommunityActivity).apply {
            // author_name, title, likes, users and id are read with getString or getInt and are
            // required. Counts and description use opt methods and fall back to 0 or empty.
            addView(Ui.text(this@CommunityActivity, "@" + pack.getString("author_name"), 11f, Ui.mint))
            addView(Ui.text(this@CommunityActivity, pack.getString("title"), 18f, bold = true).apply { maxLines = 2 }, margin(5))
            addView(Ui.text(
              this@CommunityActivity,
              "${pack.optInt("characters_count")} персонажей · редакция ${pack.optInt("revision")}",
              11f, Ui.muted
            ), margin(7))
          }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = Ui.dp(this@CommunityActivity, 13)
          })
        })
        if (pack.optString("description").isNotBlank()) addView(Ui.text(
          this@CommunityActivity, pack.optString("description"), 13f, Ui.muted
        ).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }, margin(13))
        addView(LinearLayout(this@CommunityActivity).apply {
          addView(Ui.text(
            this@CommunityActivity,
            "♥ ${pack.getInt("likes")}   ·   Используют ${pack.getInt("users")}",
            12f, Ui.mint
          ), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
          addView(Ui.text(this@CommunityActivity, "Смотреть  ›", 12f, Ui.purple, true))
        }, margin(14))
        isClickable = true
        isFocusable = true
        contentDescription = "Открыть сборку ${pack.getString("title")}"
        setOnClickListener { openPack(pack.getString("id")) }
      }, margin(12))
    }
    // isNull is true for both a missing key and a JSON null, so the button appears only when the
    // server returns an offset. The button disables itself, and on success it removes itself and
    // appends the next page, which can add its own button.
    if (!result.isNull("next_offset")) container.addView(Ui.button(this, "Показать ещё сборки").apply {
      setOnClickListener {
        isEnabled = false
        val path = "/packs?game_id=${Uri.encode(game!!.getString("id"))}" +
          "&favorite=$favorite&mine=$mine&sort=${if (newest) "new" else "popular"}" +
          "&q=${Uri.encode(feedQuery)}&offset=${result.getInt("next_offset")}"
        // Only navigation is checked here and not the feed token, so a later search does not
        // discard a page that was requested earlier.
        val requestNavigation = navigationSequence
        runTask("Загружаю…", CommunityActivityShowCardsQuery(this@CommunityActivity, path),
          CommunityActivityShowCardsNext(this@CommunityActivity, requestNavigation, container, this))
      }
    }, margin(14))
  }

  /**
   * Filters the loaded gameList locally, case-insensitively, on every keystroke. Picking a game
   * dismisses the dialog and redraws the feed for that game. It makes no network call.
   */
  private fun chooseGame() {
    val root = Ui.column(this, 18)
    root.addView(Ui.text(this, "Игры сообщества", 23f, bold = true))
    val query = Ui.edit(this, "", "Найти игру в сообществе")
    root.addView(query, margin(14))
    val list = Ui.column(this)
    // The list gets a fixed 240 dp height so a long catalog scrolls inside the dialog instead of
    // stretching it.
    root.addView(ScrollView(this).apply { addView(list) }, margin(10).apply { height = Ui.dp(this@CommunityActivity, 240) })
    fun render(filter: String) {
      list.removeAllViews()
      val visible = gameList.filter { it.getString("title").contains(filter, ignoreCase = true) }
      visible.forEach { selectedGame ->
        list.addView(link("${selectedGame.getString("title")}  ›", CommunityActivityChooseGameSelect(this, selectedGame)), margin(3))
      }
    }
    render("")
    query.addTextChangedListener(CommunityActivityChooseGameWatcher(list, ::render))
    root.addView(Ui.button(this, "+  Найти и добавить игру", Ui.mint).apply {
      setOnClickListener { dialog?.dismiss(); newGame() }
    }, margin(14))
    dialog = AlertDialog.Builder(this)
      .setView(root).setNegativeButton("Закрыть", null).show()
    dialog?.window?.setBackgroundDrawable(Ui.background(this, Ui.surface, 22))
  }

  /**
   * Returns false when signed in. Otherwise it switches to the account page, shows a prompt and
   * returns true, and callers stop at that point.
   */
  private fun needLogin(): Boolean {
    if (api.signedIn) return false
    accountPage()
    state.text = "Войдите, чтобы пользоваться сообществом"
    return true
  }

  private fun newGame() {
    if (!needLogin()) pickGame.launch(Intent(this, GamePickerActivity::class.java))
  }

  /**
   * Finds the local game profile whose community key equals the given remote game id, or null when
   * none is linked.
   */
  fun localGame(remote: String) = games.all().firstOrNull { games.communityKey(it) == remote }

  /**
   * The sequence is incremented before the request. If the user opens another pack or navigates
   * before the response arrives, this result is dropped.
   */
  fun openPack(id: String) {
    val requestNavigation = ++navigationSequence
    runTask("Открываю версию…", { api.request("/packs/${Uri.encode(id)}") }, CommunityActivityOpenPackResult(requestNavigation, this))
  }

  /**
   * Rebuilds the detail page from the pack JSON. It is called again after reactions and comment
   * changes with the same object. detail is set first so asynchronous portrait and comment
   * callbacks can compare ids.
   */
  fun showPack(pack: JSONObject) {
    detail = pack
    page = "detail"
    body.removeAllViews()
    routeTitle("Сборка")
    val preview = pack.getJSONObject("preview")
    body.addView(gradientCard(20).apply {
      addView(Ui.text(this@CommunityActivity, "ВЕРСИЯ ОЗВУЧКИ", 10f, Ui.mint, true))
      addView(Ui.text(this@CommunityActivity, pack.getString("title"), 28f, bold = true), margin(10))
      addView(Ui.text(
        this@CommunityActivity,
        "@${pack.getString("author_name")} · редакция ${pack.getInt("download_revision")}",
        12f, Ui.muted
      ), margin(7))
      addView(LinearLayout(this@CommunityActivity).apply {
        addView(metric(pack.getInt("users").toString(), "используют"), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(metric("♥ ${pack.getInt("likes")}", "нравится"), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
          marginStart = Ui.dp(this@CommunityActivity, 9)
        })
      }, margin(18))
    })
    if (pack.optString("description").isNotBlank()) {
      body.addView(Ui.text(this, pack.optString("description"), 15f, Ui.muted), margin(18))
    }
    // Engine names are turned into labels and duplicates removed. Two "ruvoice" voices plus an
    // "android" voice with model "x" give "RuVoice, Android TTS · x".
    val engines = items(preview.getJSONArray("voices")).map {
      when (it.getString("engine")) {
        "ruvoice" -> "RuVoice"
        "supertonic" -> "Supertonic"
        "android" -> "Android TTS · ${it.getString("model")}"
        else -> it.getString("engine")
      }
    }.distinct().joinToString()
    body.addView(
      Ui.text(
        this,
        "${preview.getJSONArray("characters").length()} персонажей · $engines",
        14f,
        Ui.purple
      ), margin()
    )
    body.addView(Ui.text(
      this,
      "Голосовые модели устанавливаются отдельно. При добавлении проверим наличие всех голосов.",
      12f,
      Ui.muted
    ), margin(6))
    body.addView(LinearLayout(this).apply {
      // Sends the inverse of the current flag. For liked=false the body is {"liked":true}. The
      // liked, likes and favorite values from the response are written back into the pack, which
      // is redrawn.
      fun reaction(label: String, field: String) {
        addView(Ui.button(this@CommunityActivity, label).apply {
          setOnClickListener {
            if (needLogin()) return@setOnClickListener
            runTask("Сохраняю…", {
              api.request("/packs/${pack.getString("id")}/reaction", "PUT", JSONObject().put(field, !pack.optBoolean(field)))
            }) { saved ->
              pack.put("liked", saved.getBoolean("liked")); pack.put("likes", saved.getInt("likes")); pack.put("favorite", saved.getBoolean("favorite"))
              showPack(pack)
            }
          }
        }, LinearLayout.LayoutParams(0, Ui.dp(this@CommunityActivity, 48), 1f).apply {
          marginEnd = Ui.dp(this@CommunityActivity, 6)
        })
      }
      reaction(if (pack.optBoolean("liked")) "♥ Нравится" else "♡ Нравится", "liked")
      reaction(if (pack.optBoolean("favorite")) "★ Сохранено" else "☆ Избранное", "favorite")
    }, margin())
    body.addView(Ui.button(this, "Использовать эту сборку", Ui.mint).apply {
      id = R.id.community_install
      setOnClickListener {
        if (needLogin()) return@setOnClickListener
        isEnabled = false
        // Installs into the local game linked to the pack's game_id, or into the current game when
        // none is linked. The button is re-enabled after either outcome, and success opens the
        // installed list.
        runTask(
          "Проверяю голоса и загружаю картинки…",
          PackDownload(this@CommunityActivity, pack, preview),
          PackInstallEnableButton(this),
          PackInstallResult(this@CommunityActivity)
        )
      }
    }, margin())
    if (pack.optBoolean("mine")) {
      body.addView(Ui.button(this, "Опубликовать новую редакцию").apply {
        setOnClickListener { publishForm(pack) }
      }, margin())
      body.addView(Ui.button(this, "Удалить публикацию").apply {
        setOnClickListener {
          // The request runs only after the confirm button. Success returns to the feed.
          dialog = AlertDialog.Builder(this@CommunityActivity)
            .setTitle("Удалить версию из сообщества?")
            .setMessage("Сохранённые на телефонах копии останутся у пользователей.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Удалить") { _, _ ->
              runTask("Удаляю…", {
                api.request("/packs/${Uri.encode(pack.getString("id"))}", "DELETE")
              }) { feed() }
            }.show()
        }
      }, margin())
    }

    // The full list is used only for the total count, while the strip shows at most 12. With 20
    // characters, 12 portraits appear and the caption says 20.
    val characters = items(preview.getJSONArray("characters")).map { it.getString("name") }
    val characterCard = Ui.card(this, 12).apply {
      addView(Ui.text(this@CommunityActivity, "Персонажи", 17f, bold = true))
      addView(HorizontalScrollView(this@CommunityActivity).apply {
        isHorizontalScrollBarEnabled = false
        addView(LinearLayout(this@CommunityActivity).apply {
          items(preview.getJSONArray("characters")).take(12).forEach { character ->
            addView(Ui.column(this@CommunityActivity).apply {
              val portrait = ImageView(this@CommunityActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = character.getString("name")
                background = Ui.background(this@CommunityActivity, Ui.elevated, 14)
                clipToOutline = true
                val value = character.getString("portrait")
                // "catalog:" portraits come from the local CharacterCatalog. Other values first
                // show the wave placeholder, and "asset:" values are then downloaded below.
                if (value.startsWith("catalog:")) {
                  CharacterCatalog(this@CommunityActivity).show(this, value.removePrefix("catalog:"))
                } else {
                  setImageResource(R.drawable.ic_wave)
                }
              }
              addView(portrait, LinearLayout.LayoutParams(Ui.dp(this@CommunityActivity, 66), Ui.dp(this@CommunityActivity, 80)))
              addView(
                Ui.text(
                  this@CommunityActivity,
                  character.getString("name"),
                  11f,
                  Ui.muted
                ).apply { maxLines = 2 },
                LinearLayout.LayoutParams(Ui.dp(this@CommunityActivity, 70), Ui.dp(this@CommunityActivity, 36))
              )
              val source = character.getString("portrait")
              if (source.startsWith("asset:")) {
                // Each asset portrait is fetched and decoded on the pool, so a slow image never
                // blocks the main thread or the other portraits.
                worker.execute {
                  val bitmap = runCatching {
                    val bytes = api.image(source.removePrefix("asset:"))
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                  }.getOrNull()
                  this@CommunityActivity.handler.post {
                    // Drop the picture if the user has left this pack meanwhile; a failed one
                    // keeps the wave placeholder.
                    if (!closed && this@CommunityActivity.detail?.optString("id") == pack.getString("id")) {
                      bitmap?.let(portrait::setImageBitmap)
                    } else bitmap?.recycle()
                  }
                }
              }
            }, LinearLayout.LayoutParams(Ui.dp(this@CommunityActivity, 76), LinearLayout.LayoutParams.WRAP_CONTENT))
          }
        })
      }, margin())
      addView(Ui.text(
        this@CommunityActivity, "Всего в сборке: ${characters.size} персонажей",
        12f, Ui.muted
      ), margin(6))
    }
    body.addView(characterCard, margin())
    body.addView(Ui.text(this, "Комментарии", 20f, bold = true), margin(18))
    val comments = Ui.column(this)
    body.addView(comments)
    // Comments load after the page is built. The id check drops them if another pack was opened,
    // or if feed or accountPage has cleared detail.
    runTask("Загружаю комментарии…", {
      api.request("/packs/${pack.getString("id")}/comments")
    }) { result ->
      if (detail?.getString("id") != pack.getString("id")) return@runTask
      if (result.getJSONArray("items").length() == 0) {
        comments.addView(Ui.text(
          this, "Пока нет комментариев. Поделись первым впечатлением.", 13f, Ui.muted
        ), margin())
      }
      items(result.getJSONArray("items")).forEach { comment ->
        comments.addView(Ui.card(this, 12).apply {
          addView(Ui.text(this@CommunityActivity, comment.getString("name"), 13f, Ui.purple, true))
          addView(Ui.text(this@CommunityActivity, comment.getString("body"), 15f), margin(5))
          // Only comments marked "mine" get a delete button. Deleting reloads the whole page,
          // comments included.
          if (comment.optBoolean("mine")) {
            addView(Ui.button(this@CommunityActivity, "Удалить комментарий").apply {
              setOnClickListener {
                runTask("Удаляю…", {
                  api.request("/comments/${Uri.encode(comment.getString("id"))}", "DELETE")
                }) { showPack(pack) }
              }
            }, margin(4))
          }
        }, margin())
      }
    }
    // The text is trimmed before sending. Success rebuilds the page, which also replaces this
    // field with an empty one.
    val commentText = Ui.edit(this, "", "Ваш комментарий", 4)
    body.addView(commentText, margin())
    body.addView(Ui.button(this, "Отправить").apply {
      setOnClickListener {
        if (needLogin()) return@setOnClickListener
        runTask("Отправляю…", {
          api.request(
            "/packs/${pack.getString("id")}/comments", "POST",
            JSONObject().put("body", commentText.text.toString().trim())
          )
        }) { showPack(pack) }
      }
    }, margin())
    body.addView(Ui.button(this, "Пожаловаться").apply {
      setOnClickListener {
        if (needLogin()) return@setOnClickListener
        // The reason is trimmed and posted to the pack's reports. Success only sets a status
        // message and leaves the page as it is.
        val reason = Ui.edit(this@CommunityActivity, "", "Причина", 4)
        dialog = AlertDialog.Builder(this@CommunityActivity)
          .setTitle("Сообщить о проблеме")
          .setView(reason)
          .setNegativeButton("Отмена", null)
          .setPositiveButton("Отправить") { _, _ ->
            runTask("Отправляю…", {
              api.request(
                "/packs/${pack.getString("id")}/reports", "POST",
                JSONObject().put("reason", reason.text.toString().trim())
              )
            }) { this@CommunityActivity.state.text = "Жалоба отправлена" }
          }.show()
      }
    }, margin())
  }

  /**
   * Resolves the local game to publish from, offering to create one if none matches. It shows a
   * form whose text is saved as a draft on every keystroke, then uploads on a worker through
   * withTransfer, reusing the request id of an earlier unfinished upload with the same content.
   */
  private fun publishForm(existing: JSONObject?) {
    if (needLogin()) return
    // This holds a remote game id: the pack's id when updating, otherwise the selected game's id.
    val localGameId = existing?.optString("game_id") ?: game?.optString("id")
    // Null only when there is neither a pack nor a selected game; then the current local game is
    // used.
    val selectedGame = if (localGameId == null) games.current() else localGame(localGameId)
    if (selectedGame == null) {
      dialog = AlertDialog.Builder(this)
        .setTitle("Сначала собери свою озвучку")
        .setMessage("Добавь эту игру на телефон и выбери голоса персонажей — затем сможешь поделиться сборкой.")
        .setNegativeButton("Позже", null)
        .setPositiveButton("Добавить игру") { _, _ ->
          val localCopy = games.addCommunity(
            UUID.randomUUID().toString(),
            game?.optString("title") ?: "Моя игра",
            localGameId!!
          )
          games.select(localCopy.id)
          startActivity(Intent(this, CharacterSettingsActivity::class.java))
        }.show()
      return
    }
    val preferences = getSharedPreferences("community_drafts", MODE_PRIVATE)
    // Drafts are per account, local game and pack. Account "a1", game "g7" and pack "p3" give the
    // key "a1_g7_p3".
    val draftKey = "${api.accountId}_${selectedGame.id}_${existing?.optString("id") ?: ""}"
    val name = Ui.edit(
      this,
      preferences.getString("${draftKey}_title", null) ?: existing?.optString("title").orEmpty(),
      "Название версии"
    )
    val descriptionInput = Ui.edit(
      this,
      preferences.getString("${draftKey}_description", null) ?: existing?.optString("description").orEmpty(),
      "Описание: чем отличается озвучка",
      5
    )
    // Both fields are written on every change. apply writes to disk asynchronously, so typing
    // never waits on storage.
    val saveDraft = CommunityActivityPublishDraftWatcher(preferences, draftKey, name, descriptionInput)
    name.addTextChangedListener(saveDraft)
    descriptionInput.addTextChangedListener(saveDraft)
    val rights = CheckBox(this).apply {
      text = "У меня есть права на публикуемые материалы"
      setTextColor(Ui.ink)
    }
    val status = Ui.text(this, "", 12f, Ui.muted)
    val form = Ui.column(this, 18).apply {
      addView(Ui.text(this@CommunityActivity, "Игра: ${selectedGame.title}", 17f, bold = true))
      addView(name, margin())
      addView(descriptionInput, margin())
      addView(Ui.text(
        this@CommunityActivity,
        "Опубликуем текущих персонажей, их картинки и настройки голосов. " +
          "Название и обложка основной игры останутся общими.",
        13f,
        Ui.muted
      ), margin())
      addView(rights, margin())
      addView(status, margin())
    }
    // The positive button gets a null listener here and the real one in onShowListener. A listener
    // passed to the builder would make the dialog close itself, which would hide validation
    // messages.
    val builder = AlertDialog.Builder(this)
      .setTitle(if (existing == null) "Поделиться озвучкой" else "Новая редакция")
      .setView(ScrollView(this).apply { addView(form) })
      .setNegativeButton("Отмена", null)
      .setPositiveButton("Опубликовать", null)
    val alert = builder.create()
    // Atomic because the worker reads it through the cancel check. It decides both whether the
    // upload continues and whether success navigates or only shows a toast.
    val dismissed = AtomicBoolean(false)
    alert.setOnDismissListener { dismissed.set(true) }
    dialog = alert
    alert.setOnShowListener {
      alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
        if (!rights.isChecked) {
          status.text = "Подтвердите права на материалы"
          return@setOnClickListener
        }
        val title = name.text.toString().trim()
        val description = descriptionInput.text.toString().trim()
        // Checked after trimming: "   " gives length 0 and an 81-character title are both
        // rejected.
        if (title.length !in 1..80) {
          status.text = "Название: от 1 до 80 символов"
          return@setOnClickListener
        }
        // The payload is built from the local version. A failure puts its message in the form's
        // status line and nothing is sent.
        val payloadResult = runCatching {
          GameVersions(this, selectedGame.id).draft(games.communityKey(selectedGame) ?: "unlinked")
        }
        payloadResult.onFailure { status.text = it.message; return@setOnClickListener }
        val payload = payloadResult.getOrThrow()
        // A copy made through toString gets the local game id. The payload itself is left
        // unchanged and later receives the remote id.
        val canonicalPayload = canonical(JSONObject(payload.toString()).put("game_id", selectedGame.id))
        // The fingerprint covers title, description, the canonical payload and the pack revision,
        // or "null" for a new pack, joined by newlines. Changing any of them produces a new
        // fingerprint.
        val fingerprint = CommunityApi.sha(
          "$title\n$description\n$canonicalPayload\n${existing?.optInt("revision") ?: "null"}".toByteArray()
        )
        val operationKey = "${draftKey}_operation"
        // Reads the stored operation record. A missing or unparsable value gives null, and a new
        // UUID is then used.
        val pending = runCatching {
          JSONObject(preferences.getString(operationKey, null).orEmpty())
        }.getOrNull()
        // An unfinished upload of the same content keeps its request id.
        val operationId = if (pending != null && pending.optString("fingerprint") == fingerprint) {
          pending.getString("request_id")
        } else {
          UUID.randomUUID().toString()
        }
        // The button stays disabled while the upload runs and is re-enabled only on failure.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        status.text = "Готовлю публикацию…"
        worker.execute(CommunityActivityPublishTask(
          this, selectedGame, payload, existing, title, preferences, operationKey, fingerprint, alert, status,
          dismissed, description, draftKey, operationId,
        ))
      }
    }
    alert.show()
  }

  /**
   * Lists the local versions of the local game linked to the selected remote game, falling back to
   * the current game. The active version is marked in its title.
   */
  fun installed() {
    navigationSequence += 1
    page = "installed"
    body.removeAllViews()
    routeTitle("На телефоне")
    val target = game?.let { localGame(it.getString("id")) } ?: games.current()
    val versions = GameVersions(this, target.id)
    body.addView(Ui.text(this, "${target.title} · на телефоне", 22f, bold = true))
    body.addView(Ui.text(
      this, "Текущий состав сохраняется при переключении. Составы персонажей хранятся на этом телефоне.",
      13f, Ui.muted
    ), margin())
    val entries = versions.all()
    if (entries.isEmpty()) body.addView(Ui.text(
      this, "Пока включена твоя версия. Добавь другую из сообщества, чтобы сравнить.", 15f
    ), margin())
    entries.forEach { version ->
      body.addView(Ui.card(this, 14).apply {
        addView(Ui.text(
          this@CommunityActivity,
          version.getString("title") + if (version.getString("id") == versions.activeId) " · выбрана" else "",
          18f, Ui.mint, true
        ))
        if (version.has("author")) addView(Ui.text(
          this@CommunityActivity,
          "${version.getString("author")} · редакция ${version.getInt("revision")}",
          13f, Ui.muted
        ), margin(5))
        addView(Ui.button(this@CommunityActivity, "Включить").apply {
          setOnClickListener {
            val id = version.getString("id")
            // Activation and the redraw are local and immediate. The server copy is updated on the
            // pool only when the local game has a community key.
            versions.activate(id); games.select(target.id); installed()
            val remote = games.communityKey(target)
            if (remote != null) worker.execute { syncSelection(versions, remote) }
          }
        }, margin())
      }, margin())
    }
    body.addView(Ui.button(this, "Открыть игру", Ui.mint).apply {
      setOnClickListener {
        games.select(target.id)
        // CLEAR_TOP returns to an existing HomeActivity in the task instead of stacking another
        // one, and this activity then finishes.
        startActivity(
          Intent(this@CommunityActivity, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
        finish()
      }
    }, margin(18))
  }

  /**
   * Runs on a worker thread. The selection is stored under a key such as pending_selection_a1_r9
   * with a synchronous commit before any request, and the key is removed only after the PUT
   * succeeds.
   */
  fun syncSelection(versions: GameVersions, remote: String) {
    if (api.accountId.isBlank()) return
    val preferences = getSharedPreferences("community", MODE_PRIVATE)
    val key = "pending_selection_${api.accountId}_$remote"
    val payload = versions.selection()
    preferences.edit().putString(key, payload.toString()).commit()
    if (!api.signedIn) return
    runCatching { api.request("/library/${Uri.encode(remote)}", "PUT", payload); preferences.edit().remove(key).commit() }
  }

  /**
   * When signed out, it draws the sign-in card and continues any pending poll. When signed in, it
   * shows a loading card and loads /me, which renderMemberAccount then draws.
   */
  fun accountPage() {
    val requestNavigation = ++navigationSequence
    page = "account"
    detail = null
    body.removeAllViews()
    routeTitle("Аккаунт")
    if (!api.signedIn) {
      // In landscape the art and the text sit side by side with weights 0.85 and 1.15. In portrait
      // they are stacked at full width.
      val wide = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
      val card = gradientCard(0).apply {
        background = Ui.background(this@CommunityActivity, Ui.background, 23, true)
        clipToOutline = true
        orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        addView(accountArt(216), if (wide) {
          LinearLayout.LayoutParams(0, Ui.dp(this@CommunityActivity, 250), 0.85f)
        } else LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this@CommunityActivity, 216)))
        addView(Ui.column(this@CommunityActivity, 22).apply {
          addView(Ui.text(this@CommunityActivity, "ТВОИ ИГРЫ. ТВОИ ГОЛОСА.", 9f, Ui.mint, true))
          addView(Ui.text(this@CommunityActivity, "Твой Титрик.", if (wide) 28f else 32f, bold = true), margin(9))
          addView(Ui.text(
            this@CommunityActivity,
            "Сохраняй любимую озвучку. Находи новые голоса. Делись своим звучанием.",
            if (wide) 13f else 15f, Ui.muted
          ), margin(10))
          addView(Ui.button(this@CommunityActivity, "Авторизоваться", Ui.mint).apply {
            id = R.id.community_login
            setOnClickListener {
              // An unexpired pending flow reopens its own approval page. An expired or missing
              // flow is cleared and a new one is started.
              api.pending()?.takeIf { it.optLong("expires") > System.currentTimeMillis() }?.let {
                openLoginPage(it.getString("page"))
              } ?: run {
                api.setPending(null)
                beginLogin(this)
              }
            }
          }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this@CommunityActivity, 56)
          ).apply { topMargin = Ui.dp(this@CommunityActivity, if (wide) 16 else 24) })
          addView(Ui.text(
            this@CommunityActivity, "Вход и регистрация на community.example", 11f, Ui.muted
          ).apply { gravity = Gravity.CENTER }, margin(12))
        }, if (wide) {
          LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.15f)
        } else LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
      }
      body.addView(card)
      pollLogin()
      return
    }
    val loadingCard = gradientCard().apply {
      addView(Ui.text(this@CommunityActivity, "Проверяем подписку…", 23f, bold = true))
    }
    body.addView(loadingCard)
    body.addView(link("Обновить аккаунт") { accountPage() }, margin(6))
    // The member view is drawn only if the user is still on the account page and has not navigated
    // since the request.
    runTask("Проверяю аккаунт…", { api.request("/me") }) {
      if (page == "account" && requestNavigation == navigationSequence) renderMemberAccount(it)
    }
  }

  /**
   * In landscape two columns with weights 1.1 and 0.9 sit in one row. In portrait both columns are
   * simply the body, so the cards stack vertically.
   */
  private fun renderMemberAccount(me: JSONObject) {
    body.removeAllViews()
    val wide = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val frame = if (wide) LinearLayout(this).also { body.addView(it) } else body
    val primary = if (wide) Ui.column(this).also {
      frame.addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1f))
    } else body
    val secondary = if (wide) Ui.column(this).also {
      frame.addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9f).apply {
        marginStart = Ui.dp(this@CommunityActivity, 16)
      })
    } else body
    val subscription = me.getJSONObject("subscription")
    primary.addView(SubscriptionCard(
      this, SubscriptionStatus.from(subscription),
      { openCabinet(plans = true) },
      { accountPage() }
    ))
    secondary.addView(gradientCard(20).apply {
      addView(LinearLayout(this@CommunityActivity).apply {
        gravity = Gravity.CENTER_VERTICAL
        // The avatar is the first character of the name in upper case. An empty name gives an
        // empty circle.
        addView(Ui.text(
          this@CommunityActivity,
          me.getString("name").take(1).uppercase(),
          28f, Ui.purple, true
        ).apply {
          gravity = Gravity.CENTER
          background = Ui.background(this@CommunityActivity, Ui.elevated, 20)
        }, LinearLayout.LayoutParams(Ui.dp(this@CommunityActivity, 62), Ui.dp(this@CommunityActivity, 62)))
        addView(Ui.column(this@CommunityActivity).apply {
          addView(Ui.text(this@CommunityActivity, "МОЙ ТИТРИК", 9f, Ui.mint, true))
          addView(Ui.text(this@CommunityActivity, "@${me.getString("name")}", 24f, bold = true).apply { maxLines = 2 }, margin(5))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
          marginStart = Ui.dp(this@CommunityActivity, 15)
        })
      })
    }, margin(if (wide) 0 else 14))
    secondary.addView(gradientCard(20).apply {
      addView(Ui.text(
        this@CommunityActivity, "Личный кабинет  ↗", 21f, Ui.mint, true
      ))
      addView(Ui.text(
        this@CommunityActivity,
        "Профиль, пароль и управление подпиской", 13f, Ui.muted
      ), margin(7))
      isClickable = true
      isFocusable = true
      contentDescription = "Открыть личный кабинет на community.example"
      setOnClickListener { openCabinet() }
    }, margin(14))
    secondary.addView(link("Выйти из аккаунта") {
      // logout clears the local session whatever the server replies; success redraws the account
      // page signed out.
      runTask("Выхожу…", CommunityActivityLogout(this), CommunityActivityLogoutDone(this))
    }, margin(16))
  }

  /**
   * Creates a 48-byte random verifier, which is 64 base64url characters, and its SHA-256
   * challenge, which is 43 characters. It also creates a 32-byte random state, so the verifier
   * itself is never sent in the first request.
   */
  private fun beginLogin(button: Button) {
    button.isEnabled = false
    val localVerifier = ByteArray(48)
    SecureRandom().nextBytes(localVerifier)
    val verifier = Base64.encodeToString(
      localVerifier, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    )
    val candidate = Base64.encodeToString(
      MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
      Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    )
    val statePlain = ByteArray(32).also { SecureRandom().nextBytes(it) }
    val state = DeviceIdentity.encode(statePlain)
    val installation = BrowserLogin.installation(this)
    runTask("Запрашиваю защищённый вход…", {
      val flow = api.request(
        "/auth/synelia/device", "POST",
        JSONObject().put("code_challenge", candidate).put("state", state)
          .put("installation", installation).put("platform", "android")
          .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}"),
        false
      )
      // The server binds the login to this endpoint and installation.
      val binding = CommunityApi.sha(listOf(
        flow.getString("device_code"), candidate, api.endpoint, installation
      ).joinToString(":").toByteArray())
      // The locally computed hash must equal the server's binding. On a mismatch, require throws
      // before any device key is enrolled, and the message is shown in the status line.
      require(flow.getString("attestation_binding") == binding) {
        "Адрес сервера не совпал с подтверждением входа"
      }
      // The device key is enrolled against the server's challenge and binding. The alias and proof
      // are added to the flow for the later token request.
      val attestation = DeviceIdentity(this).enroll(
        flow.getString("attestation_challenge"),
        flow.getString("attestation_binding")
      )
      flow.put("key_alias", attestation.alias).put("proof", attestation.proof)
    // Stores the flow with the verifier, state, installation and an absolute expiry, then opens the
    // login page and polls for the result.
    }, CommunityActivityBeginLoginReset(button), CommunityActivityBeginLoginResult(verifier, state, installation, this))
  }

  /**
   * With plans set, the page opens at the #plans anchor. The reload flag is set only when a
   * browser actually started; otherwise the status line asks the user to open the page themselves.
   */
  private fun openCabinet(plans: Boolean = false) {
    try {
      startActivity(Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://community.example/account${if (plans) "#plans" else ""}")
      ))
      reloadAccountOnResume = true
    } catch (_: ActivityNotFoundException) {
      state.text = "Откройте community.example/account в браузере"
    }
  }

  /**
   * Accepts only https URIs on the default port with no user info, and only one of two fixed host
   * and path pairs. Anything else shows an error and opens nothing.
   */
  fun openLoginPage(value: String) {
    val uri = Uri.parse(value)
    val safe = uri.scheme == "https" && uri.port == -1 && uri.userInfo == null &&
      ((uri.host == "community.example" && uri.path == "/auth/approve") ||
        (uri.host == "devices.example" && uri.path == "/cloud/devices/activate"))
    if (safe) startActivity(Intent(Intent.ACTION_VIEW, uri)) else
      state.text = "Не удалось открыть безопасную страницу входа"
  }

  /**
   * Schedules one token request after the flow's interval in seconds. On "authorization_pending"
   * or "slow_down" it schedules the next poll. Success saves the session, and other errors clear
   * the flow.
   */
  fun pollLogin() {
    val flow = api.pending() ?: return
    if (closed || polling) return
    // An expired flow is cleared without any request, and the account page is redrawn so the
    // sign-in button starts a new flow.
    if (flow.getLong("expires") < System.currentTimeMillis()) {
      api.setPending(null)
      if (page == "account") accountPage()
      return
    }
    polling = true
    handler.postDelayed({
      // If the flow was replaced or cleared during the delay, this poll ends without a request.
      if (closed || api.pending()?.optString("device_code") != flow.getString("device_code")) {
        polling = false
        return@postDelayed
      }
      worker.execute {
        val result = runCatching {
          // Flows from beginLogin are marked "synelia" and use their own endpoint with the
          // installation id. Flows without that mark use the general endpoint.
          val synelia = flow.optString("provider") == "synelia"
          val payload = JSONObject()
            .put("device_code", flow.getString("device_code"))
            .put("code_verifier", flow.getString("verifier"))
            .put("proof", flow.getJSONObject("proof"))
          if (synelia) payload.put("installation", flow.getString("installation"))
          api.request(if (synelia) "/auth/synelia/device/token" else "/auth/device/token", "POST", payload, false)
        }
        handler.post {
          polling = false
          if (closed) return@post
          // A response for a flow that was replaced while the request ran is ignored.
          if (api.pending()?.optString("device_code") != flow.getString("device_code")) return@post
          result.onSuccess { session ->
            api.saveSession(session, flow.getString("key_alias"))
            api.setPending(null)
            account.text = "Аккаунт"
            state.text = "Вход выполнен"
            accountPage()
            retrySelections()
          }.onFailure { error ->
            if (error is CommunityError && error.message in setOf("authorization_pending", "slow_down")) {
              if (error.message == "slow_down") {
                flow.put("interval", (flow.getInt("interval") + 5).coerceAtMost(30))
                api.setPending(flow)
              }
              pollLogin()
            } else {
              api.setPending(null)
              if (page == "account") accountPage()
              state.text = CommunityMessages.text(error.message)
            }
          }
        }
      }
    }, flow.getInt("interval") * 1_000L)
  }

  /**
   * Resends each stored selection of the current account on the pool. Each entry has its own
   * runCatching, so one failure does not stop the others, and only entries that succeed are
   * removed.
   */
  private fun retrySelections() {
    worker.execute {
      val preferences = getSharedPreferences("community", MODE_PRIVATE)
      val prefix = "pending_selection_${api.accountId}_"
      preferences.all.forEach { (key, value) ->
        if (api.accountId.isBlank() || !key.startsWith(prefix) || value !is String) return@forEach
        runCatching {
          api.request("/library/${Uri.encode(key.removePrefix(prefix))}", "PUT", JSONObject(value))
          preferences.edit().remove(key).commit()
        }
      }
    }
  }

  companion object {
    /** Publishes the form's pack on the worker thread, then reports on the main thread. */
    fun publishUpload(
      activity: CommunityActivity, selectedGame: GameProfile, payload: JSONObject, existing: JSONObject?, title: String,
      preferences: SharedPreferences, operationKey: String, fingerprint: String, alert: AlertDialog, status: TextView,
      dismissed: AtomicBoolean, description: String, draftKey: String, operationId: String,
    ) = with(activity) {
            val result = runCatching {
              // If the local game is not linked yet, it is created on the server and linked before
              // the upload. A later retry then reuses the link.
              val remoteGameId = games.communityKey(selectedGame)
                ?: api.request(
                  "/games", "POST",
                  JSONObject().put("title", selectedGame.title)
                    .put("description", selectedGame.description)
                    .put("catalog_id", selectedGame.sourceId.orEmpty())
                ).getString("id").also { games.linkCommunity(selectedGame.id, it) }
              // The pack's game must match this local game's link. Otherwise require throws with its
              // message, which is shown in the form.
              require(existing == null || existing.getString("game_id") == remoteGameId) {
                "Откройте игру этой публикации перед обновлением"
              }
              payload.put("game_id", remoteGameId)
              try {
                // The arguments are, in order: a callback storing the request id with the
                // fingerprint, one showing status messages while the dialog is open, a check that
                // the activity and dialog are still alive, a progress reporter, and the POST or
                // PATCH call itself.
                api.withTransfer(
                  "upload",
                  "game:$remoteGameId",
                  operationId,
                  CommunityActivityPublishSaveRequestId(preferences, operationKey, fingerprint),
                  CommunityActivityPublishProgress(activity, alert, status),
                  CommunityActivityPublishCancelled(activity, dismissed),
                CommunityActivityPublishPackFetch(activity),
                  block = CommunityActivityPublishUpload(activity, selectedGame, payload, title, description, existing),
                )
              } finally {
                transferProgress("upload", null)
              }
            }
            handler.post {
              if (closed) return@post
              // The draft and operation record are removed only on success. If the dialog is still
              // open, the published pack opens and the game is re-selected from gameList; that
              // lookup gives null when the game is not there. Otherwise only a toast is shown.
              result.onSuccess { published ->
                preferences.edit().remove(operationKey).remove("${draftKey}_title")
                  .remove("${draftKey}_description").apply()
                if (!dismissed.get()) {
                  alert.dismiss()
                  game = gameList.firstOrNull { it.getString("id") == published.getString("game_id") }
                  openPack(published.getString("id"))
                } else {
                  Toast.makeText(
                    activity, "Версия опубликована", Toast.LENGTH_LONG
                  ).show()
                }
              }.onFailure { error ->
                status.text = CommunityMessages.text(error.message)
                alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
              }
            }
    }
  }
}
