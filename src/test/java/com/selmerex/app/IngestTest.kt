package com.selmerex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class IngestTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun fills() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("체결") }

    /** Pairs through the page bridge as the page would, and returns the stored token. */
    private fun pair(activity: MainActivity): String {
        TestKit.stub()
        val pin = TestKit.serverPin()
        val bridge = shadowOf(TestKit.webOf(activity.window.decorView)).getJavascriptInterface("AndroidPair")
        bridge.javaClass.getMethod("setToken", String::class.java).invoke(bridge, pin)
        assertTrue(TestKit.until { TradeIngest.deviceToken(app).let { it != null && it != pin } })
        return TradeIngest.deviceToken(app)!!
    }

    private fun sbn(pkg: String, title: String, text: String, time: Long): StatusBarNotification {
        val n = Notification.Builder(app, "x").setContentTitle(title).setContentText(text).build()
        return StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, time)
    }

    @Test
    fun pairingStoresTheServersToken() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(pair(activity).matches(Regex("[0-9a-f]{32}")))
    }

    @Test
    fun tradeAlertIsSentOnceAndItsFillComesBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pair(activity)
        TradeIngest.setHookEnabled(app, true)
        val alert = sbn("com.broker", "키움증권", "[키움증권] 카카오 매수 체결 10주 71,500원", System.nanoTime())
        Robolectric.setupService(TradeAlertListener::class.java).onNotificationPosted(alert)
        assertTrue(TestKit.until { fills().size == 1 })
        val fill = fills().single()
        assertEquals("키움증권 · 카카오 매수 10주 @ \$71500.0", fill.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("성장", "배당"), fill.actions.map { it.title.toString() })

        // A repeat is not sent, also after a restart that reloads the ledger from its snapshot;
        // a notification that is not a trade alert sends nothing.
        TradeAlertListener::class.java.getDeclaredField("ledger").apply { isAccessible = true }.set(null, null)
        val listener = Robolectric.setupService(TradeAlertListener::class.java)
        listener.onNotificationPosted(alert)
        listener.onNotificationPosted(sbn("com.broker", "키움증권", "오늘의 시황 안내", System.nanoTime()))
        assertFalse(TestKit.until { fills().size > 1 })
    }

    @Test
    fun hookToggleWithoutAccessOpensGrantScreenAndBatteryPromptShowsOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("aqv3://kakaohook?on=1")))
        assertTrue(TradeIngest.isHookEnabled(app))
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        controller.pause().resume()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("밤에도 체결을 놓치지 않게", shadowOf(prompt).title)
        controller.pause().resume()
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(HookWatch.battPromptDue(app))
    }

    @Test
    fun routingOrderAndCandidateLimits() {
        fun route(json: String) = IngestRouting.route(JSONObject(json))
        assertEquals(IngestRouting.Route.Recorded("연금"),
            route("""{"recorded":true,"target":{"pid":1,"nickname":"연금"},"candidates":[]}"""))
        assertEquals(IngestRouting.Route.Legacy, route("""{"target":{"pid":-1,"nickname":"x"},"candidates":[{"pid":1,"nickname":"a"}]}"""))
        assertEquals(IngestRouting.Route.TooMany(4), route("""{"candidates":[{"pid":1,"nickname":"a"},{"pid":2,"nickname":"b"},
            {"pid":3,"nickname":"c"},{"pid":4,"nickname":"d"},{"pid":5,"nickname":""}]}"""))
        assertEquals("매도", IngestRouting.fillLine(JSONObject("""{"ticker":"A"}""")).split(" ")[1])
    }

    @Test
    fun ledgerRefusesSentAndFreshPendingKeysAndSurvivesSnapshot() {
        var now = 1_000L
        val ledger = IngestDedup.Ledger { now }
        assertTrue(ledger.claim("k"))
        now += IngestDedup.STALE_PENDING_MS
        assertFalse(ledger.claim("k"))
        now += 1
        assertTrue(ledger.claim("k"))
        ledger.onResult("k", true)
        val restored = IngestDedup.Ledger { now }.apply { loadJson(ledger.snapshotJson()) }
        assertFalse(restored.claim("k"))
        assertNotEquals(IngestDedup.msgKey("a", "bc", 1), IngestDedup.msgKey("ab", "c", 1))
        assertFalse(IngestDedup.looksLikeTradeAlert("매수 주문 접수"))
    }
}
