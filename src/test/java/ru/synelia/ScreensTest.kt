package ru.synelia

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun open(type: Class<out Activity>) = Robolectric.buildActivity(type).setup().get()

    @Test fun library() { open(GameLibraryActivity::class.java) }
    @Test fun picker() { open(GamePickerActivity::class.java) }
    @Test fun gameEdit() { open(GameEditActivity::class.java) }
    @Test fun catalog() { open(CharacterCatalogActivity::class.java) }
    @Test fun characterEdit() { open(CharacterEditActivity::class.java) }
    @Test fun characterSettings() { open(CharacterSettingsActivity::class.java) }
    @Test fun voiceSettings() { open(VoiceSettingsActivity::class.java) }
    @Test fun community() { open(CommunityActivity::class.java) }
    @Test fun professional() { open(ProfessionalVoiceActivity::class.java) }
    @Test fun update() { open(UpdateActivity::class.java) }
    @Test fun camera() { open(MainActivity::class.java) }
}
