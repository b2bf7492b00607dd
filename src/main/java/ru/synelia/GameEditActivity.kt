/*
 * Edits one game from the library: its title, description and cover picture, or deletes it.
 * The game comes by the "game_id" extra, the current game when there is none.
 */
package ru.synelia

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import ru.synelia.data.GameProfiles
import ru.synelia.ui.GameArt
import ru.synelia.ui.LocalPictures
import ru.synelia.ui.Ui

class GameEditActivity : ComponentActivity() {
    private val games by lazy { GameProfiles(this) }
    private val game by lazy { intent.getStringExtra("game_id")?.let { id -> games.all().firstOrNull { it.id == id } } ?: games.current() }
    private var cover = ""
    private lateinit var poster: ImageView
    private lateinit var status: android.widget.TextView

    private val choosePicture = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        runCatching { LocalPictures.importPicture(this, uri) }
            .onSuccess { cover = "photo:$it"; GameArt.show(this, poster, cover) }
            .onFailure { status.text = it.message ?: "Не удалось открыть картинку" }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cover = savedInstanceState?.getString("cover") ?: game.cover
        val body = Ui.column(this, 18)
        body.addView(Ui.text(this, "Игра", 25f, bold = true))
        poster = ImageView(this).apply { id = R.id.game_cover; background = Ui.background(this@GameEditActivity, Ui.elevated, 14); clipToOutline = true }
        if (!GameArt.show(this, poster, cover)) poster.setImageResource(R.drawable.ic_wave)
        body.addView(poster, LinearLayout.LayoutParams(Ui.dp(this, 140), Ui.dp(this, 210)).apply { topMargin = Ui.dp(this@GameEditActivity, 14) })
        body.addView(Ui.button(this, "Выбрать обложку").apply { setOnClickListener { choosePicture.launch(arrayOf("image/*")) } })
        val title = Ui.edit(this, game.title, "Название").apply { id = R.id.game_title }
        val description = Ui.edit(this, game.description, "Описание", 4).apply { id = R.id.game_description }
        body.addView(title)
        body.addView(description)
        status = Ui.text(this, "", 13f, Ui.muted)
        body.addView(status)
        body.addView(Ui.button(this, "Сохранить", Ui.mint).apply {
            id = R.id.save_game
            setOnClickListener {
                runCatching { games.update(game.id, title.text.toString(), description.text.toString(), cover) }
                    .onSuccess { finish() }.onFailure { status.text = it.message }
            }
        })
        body.addView(Ui.button(this, "Удалить игру").apply {
            id = R.id.delete_game
            setOnClickListener { runCatching { games.delete(game.id) }.onSuccess { finish() }.onFailure { status.text = it.message } }
        })
        val root = ScrollView(this).apply { setBackgroundColor(Ui.background); addView(body) }
        Ui.insets(this, root)
        setContentView(root)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("cover", cover)
        super.onSaveInstanceState(outState)
    }
}
