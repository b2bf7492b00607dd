/*
 * Drives the community, game library and update screens through Robolectric against
 * CommunityServer, which is started before each test. Every screen is built by open, which keeps
 * its controller in opened so it can be torn down after the test. Every wait goes through until,
 * which pumps the main looper while background workers answer. Each community test calls signIn
 * first, which takes the browser sign-in flow to signedIn. Most then call publish, which fills and
 * confirms the publish dialog and leaves the screen on the new pack's detail page, where the
 * install, comment, like and delete steps continue.
 */
package ru.synelia

import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import ru.synelia.community.GameVersions
import ru.synelia.data.GameProfiles
import ru.synelia.speech.TinyEngine
import ru.synelia.speech.VoicePreferences
import stub.server.CommunityServer

/** The community and update screens against the stand-in server (stubs/server); community screens sign in through the browser flow. */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    /**
     * Each controller built by open, so close can pause, stop and destroy it; a screen built
     * outside open would stay running after the test.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun server() = CommunityServer.start()

    /** Closed screens drop the answers that their workers post after the test. */
    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    /**
     * setup() takes the activity through create, start and resume and makes it visible before the
     * test touches its views.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

    /**
     * Polls condition on the test thread. Each pass runs the main looper's due tasks, so answers
     * posted by worker threads get handled, then sleeps 20 ms to let those workers progress. After
     * 20 s, check fails with IllegalStateException "Timed out". A condition may also pump the
     * looper itself, as the idleMainLooper calls with a duration do, so that delayed tasks come
     * due.
     */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * Flattens the view tree in pre-order: the root, then each child's subtree in child order, so
     * first and last follow tree order. A view that is not a ViewGroup contributes only itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }.orEmpty())

    /**
     * Button and EditText extend TextView, so button labels and typed field contents are included
     * too.
     */
    private fun texts(activity: android.app.Activity) = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Clicks the first TextView whose whole text equals label; with none, first throws
     * NoSuchElementException without waiting, so the label must already be on screen.
     */
    private fun tap(community: CommunityActivity, label: String) =
        views(community.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()

    private fun signIn(): CommunityActivity {
        val community = open(CommunityActivity::class.java)
        // Every phone has an ANDROID_ID; Robolectric's device starts without one.
        Settings.Secure.putString(community.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c")
        // The account button is clicked before login; the login click is expected to start a
        // browser activity.
        community.findViewById<View>(R.id.community_account)!!.performClick()
        community.findViewById<View>(R.id.community_login)!!.performClick()
        // Waits for that browser activity; the page its data Uri names is fetched next, which
        // approves the sign-in, and the response body is discarded.
        until { shadowOf(community).peekNextStartedActivity() != null }
        // The user approves the code on the page the phone opened in the browser.
        URL(shadowOf(community).nextStartedActivity.data.toString()).openStream().use { it.readBytes() }
        // Each pass advances the looper clock by 3 s so delayed tasks can run until api.signedIn
        // turns true.
        until { ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); community.api.signedIn }
        return community
    }

    private fun publish(community: CommunityActivity, title: String) {
        // Stores the first TinyEngine speaker as the current game's neutral voice before
        // publishing; the install test relies on this when it later switches to the last speaker.
        VoicePreferences(community, GameProfiles(community).current().id).setNeutralVoice(TinyEngine.speakers.first().id)
        community.feed()
        community.findViewById<View>(R.id.community_publish)!!.performClick()
        // The publish dialog is only shown once the looper runs.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        val form = views(dialog.window!!.decorView)
        form.filterIsInstance<EditText>().first().setText(title)
        // single() throws unless the form has exactly one CheckBox, so a second one in the dialog
        // breaks this helper.
        form.filterIsInstance<CheckBox>().single().isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Publishing ends when the screen switches to the detail page showing the new title; the
        // tests that follow act on that page.
        until { community.page == "detail" && texts(community).contains(title) }
    }

    @Test
    fun libraryAddsTheGamePickedFromTheCatalogSearch() {
        val library = open(GameLibraryActivity::class.java)
        val grid = library.findViewById<GridView>(R.id.game_grid)!!
        // Clicks the grid's last item, which is expected to start the picker for a result; its
        // request intent is used both to open the picker and to deliver the answer.
        grid.performItemClick(null, grid.adapter.count - 1, 0)
        val request = shadowOf(library).nextStartedActivityForResult.intent
        val picker = open(GamePickerActivity::class.java, request)
        picker.findViewById<EditText>(R.id.catalog_search)!!.setText("witcher")
        // Each pass advances the looper clock by 1 s, so delayed search work on the typed query
        // can run before the result's add button appears.
        until { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); views(picker.window.decorView).any { it.contentDescription == "Добавить The Witcher 3: Wild Hunt" } }
        views(picker.window.decorView).first { it.contentDescription == "Добавить The Witcher 3: Wild Hunt" }.performClick()
        // receiveResult matches the request intent to the request code the library used when
        // starting it, and hands the picker's result code and intent to the library's result
        // handling, which must make the picked game current.
        shadowOf(library).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("The Witcher 3: Wild Hunt", GameProfiles(library).current().title)
    }

    @Test
    fun browserSignInShowsTheUnpaidAccount() {
        val community = signIn()
        // Waits for the account handle to appear before reading the button label.
        until { texts(community).contains("@player") }
        assertEquals("Аккаунт", community.findViewById<TextView>(R.id.community_account)!!.text.toString())
    }

    @Test
    fun publishedPackIsListedInTheGameFeed() {
        val community = signIn()
        publish(community, "Тёплые голоса")
        // Going back to the feed and reloading the games must list the new pack on the feed page.
        community.feed()
        community.loadGames()
        until { texts(community).contains("Тёплые голоса") && community.page == "feed" }
    }

    @Test
    fun installingAPackMakesItTheActiveVersion() {
        val community = signIn()
        publish(community, "Для установки")
        community.findViewById<View>(R.id.community_install)!!.performClick()
        // The install is done when the page becomes installed; the active version id then carries
        // the community: prefix.
        until { community.page == "installed" }
        assertTrue(GameVersions(community, GameProfiles(community).current().id).activeId.startsWith("community:"))
        // Switching to the version already in use keeps the edits made since it was installed.
        val voices = VoicePreferences(community, GameProfiles(community).current().id)
        voices.setNeutralVoice(TinyEngine.speakers.last().id)
        // Worked case: publish stored the first speaker and this edit stores the last; a switch
        // that reloaded the installed copy would bring back the first, and the assertion would
        // fail.
        views(community.window.decorView).filterIsInstance<TextView>().last { it.text.toString() == "Включить" }.performClick()
        assertEquals(TinyEngine.speakers.last().id, voices.neutralVoiceId())
    }

    @Test
    fun commentIsPostedThenDeletedByItsAuthor() {
        val community = signIn()
        publish(community, "С комментариями")
        // The last EditText on the detail page is used as the comment field.
        views(community.window.decorView).filterIsInstance<EditText>().last().setText("Отличные голоса")
        tap(community, "Отправить")
        // The delete action appearing marks the posted comment as shown.
        until { texts(community).contains("Удалить комментарий") }
        assertTrue(texts(community).contains("Отличные голоса"))
        tap(community, "Удалить комментарий")
        // After deletion the empty-comments text is expected, which holds because the pack is
        // fresh and had no other comment.
        until { texts(community).contains("Пока нет комментариев. Поделись первым впечатлением.") }
        assertFalse(texts(community).contains("Отличные голоса"))
    }

    @Test
    fun likeIsCountedOnThePack() {
        val community = signIn()
        publish(community, "С лайком")
        tap(community, "♡ Нравится")
        // Liking swaps the outline heart ♡ for the filled ♥ on the button; the count reads ♥ 1
        // because the pack is fresh and only this account liked it.
        until { texts(community).contains("♥ Нравится") }
        assertTrue(texts(community).contains("♥ 1"))
    }

    @Test
    fun authorDeletesThePackFromTheCommunity() {
        val community = signIn()
        publish(community, "На удаление")
        tap(community, "Удалить публикацию")
        (ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the feed to render either an entry, recognised by an @ handle, or its
        // empty-feed text, so the absence check runs on a loaded feed and not on a blank page.
        until { community.page == "feed" && texts(community).any { it.startsWith("@") || it == "Здесь начинается новая озвучка" } }
        assertFalse(texts(community).contains("На удаление"))
    }

    @Test
    fun publishedUpdateIsDownloadedThenVerifiedBeforeInstall() {
        // An empty update is refused on the screen instead of being downloaded.
        CommunityServer.publishUpdate("1.1", 2, ByteArray(0), "Пусто")
        val empty = open(UpdateActivity::class.java)
        // The screen first fetches the feed and shows the offered version before the action button
        // is used.
        until { texts(empty).contains("Доступен Титрик 1.1") }
        empty.findViewById<View>(R.id.update_action)!!.performClick()
        // No wait is needed: the refusal text is already set when the click returns.
        assertTrue(texts(empty).contains("Не удалось начать загрузку: неверный размер обновления"))
        // The build's resource package serves as the update body here.
        CommunityServer.publishUpdate("1.1", 2, File("target/resources.ap_").readBytes(), "Новые голоса")
        val update = open(UpdateActivity::class.java)
        until { texts(update).contains("Доступен Титрик 1.1") }
        update.findViewById<View>(R.id.update_action)!!.performClick()
        // The system's download manager fetches the file the request names into its destination.
        val id = update.getSharedPreferences("updates", android.content.Context.MODE_PRIVATE).getLong("download", -1)
        // The screen stores the download id under "download" in the "updates" preferences; -1
        // means nothing was stored there.
        val request = shadowOf(shadowOf(update.getSystemService(DownloadManager::class.java)).getRequest(id))
        // The test plays the download: it fetches the request's URL from the server and writes the
        // bytes to the destination path, creating its folders first.
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
        // Marking the request successful lets the screen go on to its size, hash and signature
        // checks.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Size and SHA-256 match the feed, so the check reaches the package itself: the test device
        // reads no signers from it, and an update whose signature can't be read is refused.
        until { ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); texts(update).contains("Обновление отклонено: Не удалось прочитать APK") }
        // No activity was started, so no install was attempted after the refusal.
        assertEquals(null, shadowOf(update).nextStartedActivity)
    }
}
