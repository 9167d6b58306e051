/*
 * Tests four flows end to end through Robolectric shadows. First, an update is announced,
 * downloaded and handed to the installer. Second, the biometric app lock hides the WebView until
 * unlocked and finishes the activity on failure. Third, the order card is offered through a
 * JavaScript bridge and shown as an overlay only in the background. Fourth, OrderPinPolicy and
 * OrderPinArm decisions are checked on their own. Background results are awaited with
 * TestKit.until.
 */
package com.selmerex.app

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class UpdateLockPinTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun newerVersionIsAnnouncedDownloadedAndInstalled() {
        // The update check needs the stub server to report a version.
        TestKit.stub()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The check runs in the background, so the test waits up to about 5 s for its
        // notification.
        assertTrue(TestKit.until { nm.getNotification(UpdateChecker.NOTIFY_ID) != null })
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("aqv3://update")))
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The count must be exactly 1, so the download is enqueued only once.
        assertTrue(TestKit.until { dm.requestCount == 1 })
        assertEquals("새 버전을 내려받고 있어요", ShadowToast.getTextOfLatestToast())
        // The download id is read back from the "update" preferences. The -1 default would match
        // no download, so the broadcast would then be ignored.
        val id = app.getSharedPreferences("update", 0).getLong("download_id", -1L)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        assertTrue(TestKit.until { shadowOf(app).peekNextStartedActivity() != null })
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over through a content URI, with the package-archive MIME type.
        assertEquals("content", install.data!!.scheme)
        // An equal version code does not count as newer.
        assertFalse(UpdateChecker.isNewer(JSONObject("""{"version_code":${BuildConfig.VERSION_CODE}}""")))
    }

    @Test
    fun appLockHidesThePageUntilUnlockedAndFailureFinishes() {
        // Biometrics are reported available, so the lock can prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        BiometricGate.setEnabled(app, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = TestKit.webOf(controller.get().window.decorView)!!
        // The result is not asserted here; the visibility checks that follow do that.
        TestKit.until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertEquals(View.INVISIBLE, web.visibility)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(TestKit.until { web.visibility == View.VISIBLE })
        // A trip through the background and back locks again, so the page is hidden before any new
        // prompt succeeds.
        controller.pause().stop().start().resume()
        assertEquals(View.INVISIBLE, web.visibility)

        val locked = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestKit.until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // An authentication error, rather than a cancel, is expected to finish the activity.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, "x")
        assertTrue(TestKit.until { locked.get().isFinishing })
    }

    /**
     * Collects the texts of every TextView below v, depth first, in child order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun orderCardAsksPermissionThenShowsInTheBackground() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = TestKit.webOf(controller.get().window.decorView)!!
        // getJavascriptInterface returns a plain object, so push is found and called by
        // reflection.
        val bridge = shadowOf(web).getJavascriptInterface("AndroidOrderPin")
        val push = bridge.javaClass.getMethod("push", Boolean::class.java, String::class.java, Boolean::class.java)
            .apply { isAccessible = true }
        // The payload expires an hour from now, and its single portfolio has one buy row.
        val payload = """{"expires_at":${System.currentTimeMillis() + 3_600_000},"trade_date":"2026-12-25",
            "pf":[{"name":"성장","head":"현금 10%","rows":[{"kind":"매수","price":"71500","qty":"10"}]}]}"""
        web.loadUrl("https://example.org/")
        // The last loaded page is off the app's origin, so the push is ignored and no dialog
        // appears.
        push.invoke(bridge, true, payload, true)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        web.loadUrl(BuildConfigCompat.WEB_URL)
        // From WEB_URL the same push asks for overlay permission.
        push.invoke(bridge, true, payload, true)
        TestKit.until { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("주문표 자동 띄우기", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Declining reloads the page with aqpin=denied, and the test waits for that reload.
        assertTrue(TestKit.until { Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("aqpin") == "denied" })

        // Once drawing over other apps is allowed, the same push arms the card instead of asking
        // again.
        ShadowSettings.setCanDrawOverlays(true)
        push.invoke(bridge, true, payload, true)
        TestKit.until { OrderPinOverlay.state.armed }
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        fun overlays() = wm.views.filter {
            (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        // The overlay appears when the activity stops. single() also asserts that exactly one
        // overlay window exists.
        controller.pause().stop()
        val card = overlays().single()
        assertTrue(texts(card).containsAll(listOf("주문표 2026-12-25", "성장", "현금 10%")))
        // Coming back to the foreground removes the card.
        controller.start()
        assertTrue(overlays().isEmpty())

        // A payload that OrderPinPolicy closes disarms: nothing shows in the background.
        push.invoke(bridge, true, """{"expires_at":0}""", true)
        TestKit.until { !OrderPinOverlay.state.armed }
        // The activity is stopped again to show that nothing is drawn while disarmed.
        controller.stop()
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun policyKillSwitchStaleCardAndDismissal() {
        val p = OrderPinPolicy.parse("""{"expires_at":5,"pf":[{"name":"a","rows":[{"kind":"매도","price":"1","qty":"1"}]}]}""")
        // The kill flag from a config with pin_overlay false closes the card even at time 1,
        // before expiry at 5.
        assertEquals(OrderPinPolicy.Decision.Close, OrderPinPolicy.decide(p, true, OrderPinPolicy.killFlagFrom(JSONObject("""{"pin_overlay":false}""")), 1))
        // At time 6, past the expiry of 5, the card is still attached, only marked stale.
        assertTrue((OrderPinPolicy.decide(p, true, true, 6) as OrderPinPolicy.Decision.Attach).stale)
        // A portfolio with a blank name and no rows, with the second argument false, closes the
        // card.
        assertEquals(OrderPinPolicy.Decision.Close, OrderPinPolicy.decide(OrderPinPolicy.parse("""{"expires_at":5,"pf":[{"name":"","rows":[]}]}"""), false, true, 1))
        val arm = OrderPinArm()
        arm.arm("x")
        // The dismissal holds for one background trip: NONE then, HIDE in the foreground, and SHOW
        // on the next background.
        arm.onDismiss()
        assertEquals(OrderPinArm.Act.NONE, arm.onBackground())
        assertEquals(OrderPinArm.Act.HIDE, arm.onForeground())
        assertEquals(OrderPinArm.Act.SHOW, arm.onBackground())
    }
}
