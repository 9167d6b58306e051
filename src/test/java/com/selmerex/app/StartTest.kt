/*
 * Checks that a plain launch creates QuansApp and loads the configured web URL into the activity's
 * WebView.
 */
package com.selmerex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startCreatesAppAndLoadsWebUrl() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(RuntimeEnvironment.getApplication() is QuansApp)
        // A launch with no intent loads WEB_URL exactly as configured, with no path or query
        // added.
        assertEquals(BuildConfigCompat.WEB_URL, shadowOf(TestKit.webOf(activity.window.decorView)).lastLoadedUrl)
    }
}
