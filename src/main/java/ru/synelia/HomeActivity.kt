/*
 * Builds the home screen in code and enables its controls only once an account check confirms a
 * paid subscription. Each onResume rebuilds the whole view tree and starts a background account
 * request. If a missing cover is restored later, it rebuilds again, but only when the same game is
 * still selected and no launch is pending. checkAccount and renderAccount share the accountCheck
 * counter: each request takes a new id, onPause bumps the counter, and a reply renders only if its
 * id is still current and the activity is resumed. The launch button runs VoiceLicense.ensure
 * before opening MainActivity, and the launching flag blocks repeat taps and the cover rebuild
 * meanwhile.
 */
package ru.synelia

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import kotlin.math.min
import ru.synelia.community.CommunityApi
import ru.synelia.community.CommunityError
import ru.synelia.community.VoiceLicense
import ru.synelia.data.GameProfiles
import ru.synelia.ui.CatalogArt
import ru.synelia.ui.GameCardView
import ru.synelia.ui.SubscriptionStatus
import ru.synelia.ui.Ui

class HomeActivity : ComponentActivity() {
    private lateinit var accountStatus: TextView
    private lateinit var subscriptionStatus: TextView
    private lateinit var accountButton: ImageButton
    private lateinit var settingsButton: Button
    private lateinit var gamePicker: GameCardView
    private lateinit var launchButton: Button
    /**
     * Generation counter for account requests. Any increment makes replies from earlier requests
     * stale, so they are dropped.
     */
    private var accountCheck = 0L
    /**
     * True while a check started from the launch button is pending. It keeps the launch button
     * disabled in renderAccount and suppresses the rebuild after a cover is restored.
     */
    private var launching = false

    /**
     * No view is set here. onResume builds the screen, so it is recreated on every resume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Cleared so a launch check left pending across a pause does not keep the freshly built
        // launch button disabled.
        launching = false
        // buildUi must run before checkAccount, because renderAccount writes into the views that
        // buildUi assigns to the lateinit fields.
        buildUi()
        checkAccount()
        // The profile is captured now so the callback can tell whether the selected game changed
        // before the cover came back.
        val requestedProfile = GameProfiles(this).current()
        CatalogArt.restoreMissingCover(this, requestedProfile) {
            // Rebuilding would replace the launch button mid-check, so it is skipped while
            // launching, when not resumed, or when another game is now current.
            if (!launching &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                GameProfiles(this).current().id == requestedProfile.id) {
                buildUi()
                checkAccount()
            }
        }
    }

    override fun onPause() {
        // Invalidates any account request still in flight, so its reply is ignored after pausing.
        accountCheck++
        super.onPause()
    }

    /**
     * If the user is signed out, it renders the sign-in prompt at once with all controls disabled
     * and sends no request. Otherwise it shows a checking message, fetches /me on a background
     * thread and posts the outcome to the main looper, tagged with a fresh request id.
     */
    private fun checkAccount() {
        val requestId = ++accountCheck
        val api = CommunityApi(this)
        if (!api.signedIn) {
            renderAccount("Войди в аккаунт", ready = false)
            return
        }
        renderAccount("Проверяю вход…", ready = false)
        Thread {
            // Any exception from the request or from parsing, such as a missing "name" field,
            // lands in the failure branch instead of ending the thread.
            val result = runCatching {
                val account = api.request("/me")
                val subscription =
                    account.optJSONObject("subscription")
                val status = subscription?.let(SubscriptionStatus::from)
                // subscription may be null here and is handed to VoiceLicense.paidSeconds as is.
                // Access is granted only when the result is above zero.
                val paidSeconds = VoiceLicense.paidSeconds(subscription)
                Triple(account.getString("name"), status, paidSeconds > 0L)
            }
            Handler(Looper.getMainLooper()).post {
                // Drops the reply if a newer check started or onPause ran since this request, or
                // if the activity is no longer resumed.
                if (requestId != accountCheck ||
                    !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    return@post
                }
                // On success the name is cut to 24 characters, so a 30-character name shows its
                // first 24 after "@". ready is true here even without a paid subscription, which
                // only changes the account icon tint.
                result.fold({ (name, status, paid) ->
                    renderAccount("@${name.take(24)}", ready = true, status, paid)
                }, { error ->
                    renderAccount(
                        when {
                            // The message is chosen in order. signedIn is read again after the
                            // request, then a CommunityError gives the unconfirmed message, and
                            // any other exception is reported as a connection problem.
                            !api.signedIn -> "Войди в аккаунт"
                            error is CommunityError -> "Вход не подтверждён"
                            else -> "Нет связи · вход не проверен"
                        },
                        ready = false)
                })
            }
        }.apply {
            name = "Synelia-account-check"
            // A daemon thread does not keep the process alive while the request is pending.
            isDaemon = true
        }.start()
    }

    /**
     * The paid flag alone enables settings, the game picker and launch, while ready only tints the
     * account icon. The defaults mean the signed-out, checking and failure calls hide the
     * subscription badge and disable every control.
     */
    private fun renderAccount(
        message: String,
        ready: Boolean,
        subscription: SubscriptionStatus? = null,
        paid: Boolean = false
    ) {
        accountStatus.text = message
        settingsButton.isEnabled = paid
        gamePicker.isEnabled = paid
        // A pending launch check keeps the launch button disabled even when the account is paid.
        launchButton.isEnabled = paid && !launching
        settingsButton.contentDescription = if (paid) {
            "Настройки и голоса"
        } else {
            "Настройки доступны после входа и оформления подписки"
        }
        accountButton.imageTintList = ColorStateList.valueOf(if (ready) Ui.mint else Ui.muted)
        // A null subscription hides the badge. A non-null one shows its compact text with the text
        // and background colours of its state.
        subscriptionStatus.visibility = if (subscription == null) View.GONE else View.VISIBLE
        subscription?.let { status ->
            subscriptionStatus.text = status.compactText
            subscriptionStatus.setTextColor(status.state.accent)
            subscriptionStatus.background = Ui.background(
                this, status.state.surface, 8)
        }
        // Joins the non-null parts for accessibility, e.g. "Аккаунт · @name" when there is no
        // subscription.
        accountButton.contentDescription = listOfNotNull(
            "Аккаунт", message, subscription?.compactText
        ).joinToString(" · ")
    }

    /**
     * Replaces the whole content view and reassigns all six lateinit view fields. In landscape the
     * poster and actions sit side by side with weights 1.2 to 1; in portrait they are stacked,
     * with the poster taking the remaining height.
     */
    private fun buildUi() {
        val landscape = resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        val root = Ui.column(this).apply {
            setBackgroundColor(Ui.background)
            Ui.insets(this@HomeActivity, this)
        }

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(22), dp(12), dp(18), dp(8))
            addView(ImageView(this@HomeActivity).apply {
                setImageResource(R.drawable.ic_wave)
                importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(30), dp(34)))
            addView(Ui.column(this@HomeActivity).apply {
                addView(Ui.text(this@HomeActivity, "ТИТРИК", 25f, bold = true))
                accountStatus = Ui.text(
                    this@HomeActivity, "Проверяю вход…", 11f, Ui.muted)
                // The fixed ids give these views stable identities even though the tree is rebuilt
                // on every resume.
                accountStatus.id = R.id.home_account_status
                accountStatus.maxLines = 1
                accountStatus.ellipsize = TextUtils.TruncateAt.END
                addView(accountStatus)
                subscriptionStatus = Ui.text(
                    this@HomeActivity, "", 12f, Ui.mint, true)
                subscriptionStatus.id = R.id.home_subscription_status
                subscriptionStatus.visibility = View.GONE
                subscriptionStatus.setPadding(
                    dp(7), dp(3), dp(7), dp(3))
                addView(subscriptionStatus,
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dp(4)
                    })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(10)
            })
            accountButton = ImageButton(this@HomeActivity).apply {
                id = R.id.home_account
                setImageResource(R.drawable.ic_account)
                setPadding(dp(13), dp(13), dp(13), dp(13))
                background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                    Ui.background(this@HomeActivity, Ui.elevated, 14, true), null)
                contentDescription = "Аккаунт"
                setOnClickListener { VoiceLicense.showAccount(this@HomeActivity) }
            }
            addView(accountButton,
                LinearLayout.LayoutParams(dp(50), dp(50)).apply { marginEnd = dp(8) })
            settingsButton = Ui.button(this@HomeActivity, "⚙").apply {
                id = R.id.settings
                textSize = 25f
                // Starts disabled. Only renderAccount enables it after a paid subscription is
                // confirmed.
                isEnabled = false
                setOnClickListener {
                    startActivity(Intent(this@HomeActivity, VoiceSettingsActivity::class.java))
                }
            }
            addView(settingsButton, LinearLayout.LayoutParams(dp(50), dp(50)))
        })

        val content = LinearLayout(this).apply {
            orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(22), dp(14), dp(22), dp(18))
        }
        gamePicker = GameCardView(this).apply {
            id = R.id.selected_game
            // Disabled until the account check confirms payment, so the library cannot be opened
            // before then.
            isEnabled = false
            bind(GameProfiles(this@HomeActivity).current(), true, true)
            setOnClickListener {
                startActivity(Intent(this@HomeActivity, GameLibraryActivity::class.java))
            }
        }
        // Keeps the card at a 2:3 poster ratio, centred inside the available space
        val portraitGame = object : FrameLayout(this) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                // The width is capped so that 3:2 height fits. A 600x600 box gives width min(600,
                // 400) = 400 and height 600, and a 300x900 box gives 300 by 450. Integer division
                // rounds down.
                val width = min(measuredWidth, measuredHeight * 2 / 3)
                val height = width * 3 / 2
                gamePicker.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            }

            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                // Centres the card. A 600-wide box with a 400-wide card gives a left offset of
                // 100.
                val offsetLeft = (width - gamePicker.measuredWidth) / 2
                val offsetTop = (height - gamePicker.measuredHeight) / 2
                gamePicker.layout(offsetLeft, offsetTop,
                    offsetLeft + gamePicker.measuredWidth,
                    offsetTop + gamePicker.measuredHeight)
            }
        }
        portraitGame.addView(gamePicker)
        content.addView(portraitGame, if (landscape) {
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.2f)
        } else {
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        })

        val actions = Ui.column(this).apply {
            gravity = Gravity.CENTER
        }
        launchButton = Ui.button(this, "▶   Запустить", Ui.mint).apply {
            id = R.id.launch_camera
            textSize = 23f
            isEnabled = false
            setOnClickListener {
                // Ignores taps while a check is pending.
                if (launching) return@setOnClickListener
                launching = true
                text = "Проверяю вход…"
                isEnabled = false
                // On success it restores the button and opens MainActivity with auto_start, but
                // only if the activity is still resumed. On failure the message replaces the
                // account status.
                VoiceLicense.ensure(this@HomeActivity, {
                    launching = false
                    text = "▶   Запустить"
                    isEnabled = true
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        startActivity(Intent(this@HomeActivity, MainActivity::class.java)
                            .putExtra("auto_start", true))
                    }
                }, { message ->
                    launching = false
                    text = "▶   Запустить"
                    // After a failure, launch and settings stay disabled until a later account
                    // check renders a paid result. The game picker is left as it was.
                    isEnabled = false
                    settingsButton.isEnabled = false
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        accountStatus.text = message
                    }
                }, true, true)
            }
        }
        actions.addView(launchButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(64)))
        actions.addView(Ui.text(
            this, "Версии озвучки сообщества  ›", 14f, Ui.purple).apply {
            id = R.id.open_community
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, dp(10))
            isClickable = true
            setOnClickListener {
                startActivity(Intent(this@HomeActivity, CommunityActivity::class.java))
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(8) })
        // In landscape the actions take the narrower share beside the poster. In portrait they
        // wrap their content below it.
        content.addView(actions, if (landscape) {
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                .apply { marginStart = dp(24) }
        } else {
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(24) }
        })

        // Zero height with weight 1 lets the content fill whatever height remains below the header
        // row.
        root.addView(content, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    /**
     * Converts dp to pixels through Ui.dp for this activity.
     */
    private fun dp(value: Int): Int = Ui.dp(this, value)
}
