/*
 * Checks that HomeActivity, once set up, keeps the launch_camera button disabled for an account
 * that has not paid, and that open_community starts CommunityActivity.
 */
package ru.synelia

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun launcherOpensHomeWithLaunchLockedUntilTheAccountIsPaid() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertFalse(home.findViewById<Button>(R.id.launch_camera)!!.isEnabled)
        home.findViewById<android.view.View>(R.id.open_community)!!.performClick()
        // component!! requires an explicit intent naming the community screen.
        assertEquals(CommunityActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
