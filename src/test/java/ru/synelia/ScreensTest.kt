/*
 * Robolectric tests for the character, game, voice, camera and subscription screens. Each test
 * builds its activity through open, acts on it directly and idles the looper where the screen
 * posts work. Camera tests bypass OCR by calling observe with parsed observations, or push one
 * frame through the bound camera. The subscription test reads SubscriptionStatus from hand-built
 * JSON, without any screen.
 */
package ru.synelia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.camera.core.ImageProxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ru.synelia.core.CharacterProfile
import ru.synelia.core.DialogueParser
import ru.synelia.core.Observation
import ru.synelia.data.CharacterProfiles
import ru.synelia.data.GameProfiles
import ru.synelia.ui.SubscriptionStatus

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Controllers are not kept, so these screens are never paused or destroyed after a test.
     */
    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()
    /**
     * Gives the class name of the next started activity; throws NullPointerException if nothing
     * was started or the intent names no component.
     */
    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test
    fun catalogShowsTheGameRosterAndEditSavesACharacter() {
        val catalog = open(CharacterCatalogActivity::class.java)
        assertTrue(catalog.findViewById<GridView>(R.id.character_grid)!!.adapter.count > 0)
        val edit = open(CharacterEditActivity::class.java)
        assertEquals(2, edit.findViewById<EditText>(R.id.character_aliases)!!.maxLines)
        edit.findViewById<EditText>(R.id.character_name)!!.setText("Рикки")
        edit.findViewById<Button>(R.id.save_character)!!.performClick()
        assertTrue(CharacterProfiles(edit).roster().any { it.name == "Рикки" })
        // A built-in portrait picked in place of a stored photo stays picked after a rotation.
        val stored = CharacterProfiles(edit).save(CharacterProfile("", "Мира", photo = "old.jpg"))
        // Reopens the edit screen on the stored character through the character_id extra, keeping
        // the controller so the screen can be recreated.
        val screen = Robolectric.buildActivity(CharacterEditActivity::class.java, Intent(edit, CharacterEditActivity::class.java).putExtra("character_id", stored.id)).setup()
        screen.get().findViewById<Button>(R.id.character_photo)!!.performClick()
        // Item 1 of the photo chooser is taken as the built-in portrait.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        // recreate() destroys the activity and builds a new one from its saved state, as a
        // rotation does. Saving from the new instance must clear the photo, so the choice has to
        // survive in the saved state.
        screen.recreate().get().findViewById<Button>(R.id.save_character)!!.performClick()
        assertEquals(null, CharacterProfiles(edit).all().first { it.id == stored.id }.photo)
    }

    @Test
    fun voicePickerAssignsTheTappedVoiceToTheCharacter() {
        val edit = open(CharacterEditActivity::class.java)
        // Lets work posted during start-up run before the voice button is used.
        ShadowLooper.idleMainLooper()
        edit.findViewById<EditText>(R.id.character_name)!!.setText("Рикки")
        edit.findViewById<Button>(R.id.character_voice)!!.performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.voice_picker_list)!!
        // Takes the picker's second voice and clicks it; values.single() then requires that saving
        // stored exactly one Android voice for the character.
        val voice = list.adapter.getItem(1) as android.speech.tts.Voice
        list.performItemClick(null, 1, 0)
        edit.findViewById<Button>(R.id.save_character)!!.performClick()
        assertEquals(voice.name, CharacterProfiles(edit).roster().first { it.name == "Рикки" }.androidVoices.values.single())
    }

    @Test
    fun characterSettingsAddOpensTheRosterCatalog() {
        val settings = open(CharacterSettingsActivity::class.java)
        settings.findViewById<android.view.View>(R.id.add_character)!!.performClick()
        assertEquals(CharacterCatalogActivity::class.java.name, next(settings))
    }

    @Test
    fun cameraWorkspaceConfirmsACaptionShowsItAndSpeaksOnlyWithALicence() {
        val camera = open(MainActivity::class.java)
        val line = Observation.Text(DialogueParser.parse("Лусия: Поехали отсюда")!!, 95)
        // Worked case: the same line read at 1 000 ms and again at 1 200 ms is confirmed on the
        // second read, as CaptionTrackingTest shows for the tracker, and then shown.
        camera.observe(line, 1_000, 100)
        camera.observe(line, 1_200, 100)
        ShadowLooper.idleMainLooper()
        assertEquals("Лусия: Поехали отсюда", camera.findViewById<TextView>(R.id.recognized_dialogue)!!.text.toString())
        // Speaking it needs a voice licence, which no device here holds: the account screen opens.
        assertEquals("Нужна активная подписка или пробный день", camera.findViewById<TextView>(R.id.camera_status)!!.text.toString())
        // With no licence the screen starts the community screen so the user can reach the
        // account.
        assertEquals(CommunityActivity::class.java.name, next(camera))
    }

    @Test
    fun cameraWorkspaceStartsTheOcrEngineAndReadsAFrame() {
        val camera = open(MainActivity::class.java)
        camera.findViewById<Button>(R.id.start_reading)!!.performClick()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls ocrReady for up to 10 s, running the looper between checks.
        while (!camera.ocrReady && System.currentTimeMillis() < deadline) ShadowLooper.idleMainLooper().also { Thread.sleep(20) }
        val read = CountDownLatch(1)
        // The bound camera hands the frame to its analysers only while the screen is at least
        // started. A blank 320×90 bitmap is enough, and the latch counted down in close() shows
        // that the analyser finished with the frame.
        camera.camera!!.push(object : ImageProxy(Bitmap.createBitmap(320, 90, Bitmap.Config.ARGB_8888)) {
            override fun close() = read.countDown()
        })
        assertTrue(read.await(10, TimeUnit.SECONDS))
        ShadowLooper.idleMainLooper()
        assertEquals("Читаю субтитры…", camera.findViewById<TextView>(R.id.camera_status)!!.text.toString())
    }

    @Test
    fun gameEditRenamesTheGame() {
        val edit = open(GameEditActivity::class.java)
        val id = GameProfiles(edit).current().id
        edit.findViewById<EditText>(R.id.game_title)!!.setText("Моя поездка")
        edit.findViewById<Button>(R.id.save_game)!!.performClick()
        assertEquals("Моя поездка", GameProfiles(edit).all().first { it.id == id }.title)
    }

    @Test
    fun subscriptionStatusReadsTheServerState() {
        // Active, with paid_until 200 after server_time 100, gives PAID; with only trial_available
        // set, the state is NEW.
        assertEquals(SubscriptionStatus.State.PAID, SubscriptionStatus.from(JSONObject().put("server_time", 100).put("active", true).put("paid_until", 200)).state)
        assertEquals(SubscriptionStatus.State.NEW, SubscriptionStatus.from(JSONObject().put("server_time", 100).put("trial_available", true)).state)
    }

    @Test
    fun voiceSettingsStayBehindTheSubscriptionGate() {
        val settings = open(VoiceSettingsActivity::class.java)
        ShadowLooper.idleMainLooper()
        // Even after the looper runs, the speech_mode control is absent, because no device here
        // holds a subscription.
        assertTrue(settings.findViewById<android.view.View>(R.id.speech_mode) == null)
    }

    @Test
    fun professionalVoicesShowTheCurrentGamePack() {
        val screen = open(ProfessionalVoiceActivity::class.java)
        // Walks the view tree level by level. Each sequence element is the list of children of the
        // previous level, and ifEmpty { null } ends the sequence at the first level with no
        // children; flatten then yields every view.
        val texts = generateSequence(listOf(screen.window.decorView)) { level ->
            level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<TextView>().map { it.text.toString() }.toList()
        assertTrue(texts.contains(GameProfiles(screen).current().title))
    }

    @Test
    fun cameraZoomButtonsFollowTheBoundCameraRange() {
        val camera = open(MainActivity::class.java)
        ShadowLooper.idleMainLooper()
        camera.findViewById<Button>(R.id.camera_zoom_in)!!.performClick()
        // The zoom is set through CameraControl, which posts the new state, so the label only
        // changes after the looper runs.
        ShadowLooper.idleMainLooper()
        // 4 is the top of the 1× to 4× range the camera is bound with; one zoom-in step from 1×
        // reads ×1.3.
        assertEquals(4f, camera.maxZoom)
        assertEquals("×1.3", camera.findViewById<TextView>(R.id.camera_zoom_label)!!.text.toString())
    }
}
