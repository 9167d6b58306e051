/*
 * Tests the activity as a web shell. It covers the offline page and retry, deep links and their
 * echo to the settings page, link routing inside or outside the app, back navigation, pull to
 * refresh, the theme cookie, and Google sign-in through Credential Manager. Each test instance
 * builds its own activity and drives the WebView client through fake WebResourceRequests.
 */
package com.selmerex.app

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    private val base = BuildConfigCompat.WEB_URL
    /**
     * JUnit creates a new instance for each test, so each test gets a freshly set-up activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val web: WebView = TestKit.webOf(controller.get().window.decorView)!!
    /**
     * This is a getter, so each use reads the client currently set on the WebView.
     */
    private val client get() = shadowOf(web).webViewClient

    /**
     * The request is always main-frame GET. Only the URL and the gesture flag vary; gesture
     * defaults to true.
     */
    private fun req(url: String, gesture: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun open(link: String): String? {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        return shadowOf(web).lastLoadedUrl
    }

    @Test
    fun failedLoadShowsOfflinePageAndRetryReloadsIt() {
        // A main-frame load error replaces the page with the bundled offline page.
        client.onReceivedError(web, req("$base/settings"), null)
        assertEquals("file:///android_asset/offline.html", shadowOf(web).lastLoadedUrl)
        // The retry link is consumed by the client and reloads the URL that failed.
        assertTrue(client.shouldOverrideUrlLoading(web, req("aqv3://retry")))
        assertEquals("$base/settings", shadowOf(web).lastLoadedUrl)
        // Only a usable http(s) URL is kept for the retry.
        assertEquals(base, OfflinePage.retryUrl("file:///android_asset/offline.html", base))
        assertEquals(base, OfflinePage.retryUrl("not a url", base))
    }

    @Test
    fun deepLinksReachTheirHandlersAndEchoToSettings() {
        // Only the prefix is compared, because the t parameter varies with each link.
        assertTrue(open("aqv3://applock?on=1")!!.startsWith("$base/settings?aqlock=1&t="))
        assertTrue(open("aqv3://kakaohook?on=0")!!.startsWith("$base/settings?aqhook=0&t="))
        assertFalse(TradeIngest.isHookEnabled(controller.get()))
        assertTrue(open("aqv3://tradealarm?on=1")!!.startsWith("$base/settings?aqalarmon=1&t="))
        // Exactly one alarm exists after the alarm is turned on.
        assertEquals(1, shadowOf(controller.get().getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        assertEquals("$base/guide", open("aqv3://open?path=/guide"))
        // A path with or without a leading slash ends up as the same URL.
        assertEquals("$base/guide", open("aqv3://open?path=guide"))
        assertEquals("$base/guide?aqreview=1", open("aqv3://review"))
        // The pair link opens mobile_review and asks for confirmation. The token is stored only
        // after the positive click, and asynchronously, hence the wait.
        assertEquals("$base/mobile_review", open("aqv3://pair?token=abc"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestKit.until { TradeIngest.deviceToken(controller.get()) == "abc" })
    }

    @Test
    fun linksStayInsideOrOpenOutside() {
        // A URL under the base stays in the WebView, because it is not overridden.
        assertFalse(client.shouldOverrideUrlLoading(web, req("$base/x")))
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://example.org/a")))
        assertEquals("https://example.org/a", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        // An external link without a user gesture is not overridden, and no activity is started
        // for it.
        assertFalse(client.shouldOverrideUrlLoading(web, req("https://example.org/b", gesture = false)))
        // An app link arriving inside the page is handed out as a VIEW intent rather than handled
        // in place.
        assertTrue(client.shouldOverrideUrlLoading(web, req("aqv3://review")))
        assertEquals("aqv3://review", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun backWalksHistoryAgainAfterLeavingAtItsStart() {
        val back = controller.get().onBackPressedDispatcher
        // This first press comes while there is no history, and it does not call goBack.
        back.onBackPressed()
        shadowOf(web).setCanGoBack(true)
        back.onBackPressed()
        // Only the second press, made with history present, goes back.
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun pullToRefreshOnlyAtTop() {
        val refresh = web.parent as SwipeRefreshLayout
        val bridge = shadowOf(web).getJavascriptInterface("AndroidScroll")
        // The page reports that it is not at the top, so the refresh layout sees a scrollable
        // child and does not refresh.
        bridge.javaClass.getMethod("setAtTop", Boolean::class.java).invoke(bridge, false)
        assertTrue(refresh.canChildScrollUp())
        bridge.javaClass.getMethod("setAtTop", Boolean::class.java).invoke(bridge, true)
        assertFalse(refresh.canChildScrollUp())
    }

    @Test
    fun themeCookieSwitchesNightMode() {
        // The theme cookie is read when a page finishes loading, not when it is set.
        CookieManager.getInstance().setCookie(base, "theme=dark")
        client.onPageFinished(web, base)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        CookieManager.getInstance().setCookie(base, "theme=light")
        client.onPageFinished(web, base)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun googleSignInBothWays() {
        val oauth = "https://accounts.google.com/o/oauth2/v2/auth?client_id=x"
        // The CredentialManager shadow answers with a Google ID token carrying this property's
        // value. The finally block clears it, so the next attempt gets no credential.
        System.setProperty("quans.signin_id_token", "tok-1")
        try {
            // The Google OAuth page is intercepted, and sign-in is done natively. The resulting
            // token is passed to mobile_login as idt.
            assertTrue(client.shouldOverrideUrlLoading(web, req(oauth)))
            assertTrue(TestKit.until { shadowOf(web).lastLoadedUrl == "$base/mobile_login?idt=tok-1" })
        } finally { System.clearProperty("quans.signin_id_token") }
        client.shouldOverrideUrlLoading(web, req(oauth))
        // A failed sign-in falls back to the site's login page and shows a toast.
        assertTrue(TestKit.until { shadowOf(web).lastLoadedUrl == "$base/login" })
        assertEquals("Google 로그인을 마치지 못했어요. 다시 시도해 주세요", ShadowToast.getTextOfLatestToast())
    }
}
