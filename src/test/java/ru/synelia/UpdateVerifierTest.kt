/*
 * Checks that UpdateVerifier.verifyPackage refuses the build's resource package with
 * IllegalArgumentException and the version message, given version numbers the package does not
 * carry.
 */
package ru.synelia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateVerifierTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun packageWithAnotherVersionThanTheFeedIsRefused() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            UpdateVerifier.verifyPackage(context, File("target/resources.ap_"), 2, 1)
        }
        assertEquals("Неверный номер версии", error.message)
    }
}
