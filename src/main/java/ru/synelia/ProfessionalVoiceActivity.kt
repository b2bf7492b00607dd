/*
 * The professional voice pack screen, and openApprovalSafely, which returns true if open
 * completes, or false if it throws RuntimeException.
 */
package ru.synelia

import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import android.widget.Switch
import androidx.activity.ComponentActivity
import java.util.concurrent.Executors
import ru.synelia.community.CommunityMessages
import ru.synelia.data.GameProfiles
import ru.synelia.speech.ProfessionalVoiceCatalog
import ru.synelia.ui.Ui

fun openApprovalSafely(open: () -> Unit): Boolean {
    return try {
        open()
        true
    } catch (e: RuntimeException) {
        false
    }
}

/**
 * The current game's professional voice pack: whether the game has one, whether it is used,
 * streamed from the server or kept on the phone, whether the phone's voices fill its gaps, and a
 * download of the pack.
 */
class ProfessionalVoiceActivity : ComponentActivity() {
    private val catalog by lazy { ProfessionalVoiceCatalog(this) }
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var closed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val game = GameProfiles(this).current()
        val body = Ui.column(this, 18)
        body.addView(Ui.text(this, "Профессиональная озвучка", 23f, bold = true))
        body.addView(Ui.text(this, game.title, 15f, Ui.muted))
        val status = Ui.text(this, "", 14f)
        body.addView(status)
        fun describe() {
            status.text = if (!ProfessionalVoiceCatalog.availableFor(game)) "Для этой игры готовой озвучки нет"
            else "Реплик на телефоне: ${catalog.size(game.id)}"
        }
        if (ProfessionalVoiceCatalog.availableFor(game)) {
            fun toggle(label: String, value: Boolean, set: (Boolean) -> Unit) = body.addView(Switch(this).apply {
                text = label; isChecked = value; setTextColor(Ui.ink)
                setOnCheckedChangeListener { _, checked -> set(checked) }
            })
            toggle("Использовать в этой игре", catalog.enabled(game)) { catalog.enable(game.id, it) }
            toggle("Слушать с сервера, не скачивая", catalog.streamed(game.id)) { catalog.useStreaming(game.id, it) }
            toggle("Озвучивать остальное голосами телефона", catalog.fallback(game.id)) { catalog.useFallback(game.id, it) }
            body.addView(Ui.button(this, "Скачать озвучку", Ui.mint).apply {
                setOnClickListener {
                    isEnabled = false
                    status.text = "Скачиваю…"
                    worker.execute {
                        val result = runCatching {
                            catalog.sync(game, { closed }) { done, total -> runOnUiThread { if (!closed) status.text = "Скачиваю… $done из $total" } }
                        }
                        runOnUiThread {
                            if (closed) return@runOnUiThread
                            isEnabled = true
                            result.onSuccess { describe() }.onFailure { status.text = CommunityMessages.text(it.message) }
                        }
                    }
                }
            })
        }
        describe()
        body.addView(Ui.button(this, "Голоса сообщества").apply {
            setOnClickListener {
                if (!openApprovalSafely { startActivity(Intent(this@ProfessionalVoiceActivity, CommunityActivity::class.java)) })
                    status.text = "Не удалось открыть сообщество"
            }
        })
        val root = ScrollView(this).apply { setBackgroundColor(Ui.background); addView(body) }
        Ui.insets(this, root)
        setContentView(root)
    }

    override fun onDestroy() {
        closed = true
        worker.shutdownNow()
        super.onDestroy()
    }
}
