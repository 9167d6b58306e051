/*
 * Runs the app's web front end in one WebView inside a pull-to-refresh layout and turns aqv3 links
 * into native actions. onCreate sets up cookies, the WebView clients, three JavaScript bridges,
 * notifications and background schedulers. It then passes the launch intent through the handle*
 * chain and loads startUrl only when no handler took it; onNewIntent runs the same chain for later
 * links. After each page load, injected scripts report the scroll position, a device token and an
 * order-pin element back through the bridges, which hop to the UI thread and check onOwnPage
 * before acting. Order pins go through applyPin, OrderPinPolicy and pinRound, with a permission
 * dialog and a settings round trip, while the lifecycle methods handle the biometric gate, saved
 * history and overlay foreground/background notices.
 */
package com.selmerex.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

class MainActivity : AppCompatActivity() {

    /**
     * Both views are built in onCreate before anything else touches them, so every other method
     * assumes onCreate has already run.
     */
    private lateinit var web: WebView
    private lateinit var refresh: SwipeRefreshLayout
    /**
     * Set to true only by the BiometricGate success callback in onResume and reset in onStop, so
     * each return from the background prompts again while shouldLock holds.
     */
    private var unlocked = false
    private var updateDownloadReceiver: UpdateChecker.DownloadCompleteReceiver? = null
    /**
     * The http(s) URL that retryPage loads while the offline asset is showing. It is updated on
     * main-frame load errors and kept across recreation under STATE_OFFLINE_RETRY_URL.
     */
    private var offlineRetryUrl = BuildConfigCompat.WEB_URL

    /**
     * The WebView's pending file-chooser callback. At most one is held: onShowFileChooser answers
     * any earlier one with null before storing the new one.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered during construction, as the result API requires. The callback clears the field
     * before delivering, so a new chooser opened from the page's handler is not overwritten;
     * parseResult yields null when the user cancels.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = filePathCallback
            // Reads and clears the callback before answering it, because a WebView callback must
            // be invoked at most once.
            filePathCallback = null
            cb?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            )
        }

    /**
     * Volatile because ScrollBridge writes it on the JavaScript bridge thread while the refresh
     * layout reads it on the UI thread.
     */
    @Volatile
    private var contentAtTop = true

    /**
     * Derives bar icon contrast from the night-mode bits. For example, with UI_MODE_NIGHT_YES,
     * dark is true and both light-appearance flags become false, giving light icons on the app_bg
     * colour.
     */
    private fun applyBars() {
        val dark = (resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        refresh.setBackgroundColor(ContextCompat.getColor(this, R.color.app_bg))
        val ctrl = WindowCompat.getInsetsController(window, refresh)
        ctrl.isAppearanceLightStatusBars = !dark
        ctrl.isAppearanceLightNavigationBars = !dark
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On a fresh launch the bundle is null, so OfflinePage.retryUrl receives null plus WEB_URL
        // as its fallback.
        offlineRetryUrl = OfflinePage.retryUrl(
            savedInstanceState?.getString(STATE_OFFLINE_RETRY_URL),
            BuildConfigCompat.WEB_URL
        )

        // The WebView sits inside the refresh layout so the pull gesture is seen first, and the
        // layout is the content root that the inset listener pads.
        refresh = SwipeRefreshLayout(this)
        web = WebView(this)
        refresh.addView(web)
        setContentView(refresh)

        // One inset policy: the refresh layout consumes all insets and pads for them.
        applyBars()
        // Pads the root by the largest of system bars, display cutout and keyboard on each side.
        // Returning CONSUMED stops the insets from also reaching the WebView, which would
        // otherwise pad a second time.
        ViewCompat.setOnApplyWindowInsetsListener(refresh) { v, insets ->
            val s = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            v.setPadding(s.left, s.top, s.right, s.bottom)
            WindowInsetsCompat.CONSUMED
        }

        // Accept first- and third-party cookies so login sessions and auth round-trips persist.
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(web, true)

        // JavaScript and DOM storage are needed by the injected scripts and the bridges below, as
        // well as by the page itself.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            userAgentString = userAgentString
                .replace("", "")
                .replace(" Version/4.0", "") + ""
        }

        web.webViewClient = object : WebViewClient() {
            // Runs on every finished navigation. Each new document has a fresh JavaScript context,
            // so the scripts are injected again each time; the window flags inside them stop a
            // second install when this fires twice for one document.
            override fun onPageFinished(view: WebView?, url: String?) {
                // Clears the spinner started by a pull, and flushes cookies to storage so a
                // session set by this page outlives the process.
                refresh.isRefreshing = false
                CookieManager.getInstance().flush()
                // Follow the page's theme.
                if (ThemePref.sync(this@MainActivity)) ThemePref.apply(this@MainActivity)
                // Pin the app's height to the current viewport.
                view?.evaluateJavascript(HEIGHT_FIX_JS, null)
                // These three scripts feed ScrollBridge, PairBridge and OrderPinBridge, which are
                // registered below under the matching window names.
                view?.evaluateJavascript(SCROLL_HOOK_JS, null)
                view?.evaluateJavascript(PAIR_PULL_JS, null)
                view?.evaluateJavascript(ORDER_PIN_PULL_JS, null)
            }

            // Checked in order: the offline retry link, other aqv3 links, Google OAuth, then
            // off-site links. Returning false lets the WebView load the URL itself.
            override fun shouldOverrideUrlLoading(
                v: WebView?, req: WebResourceRequest?
            ): Boolean {
                val uri = req?.url ?: return false
                // The retry link is honoured only from the main frame while the offline asset is
                // the current page; anywhere else it is swallowed without effect.
                if (uri.toString() == "aqv3://retry") {
                    if (req.isForMainFrame && v?.url == "file:///android_asset/offline.html") retryPage()
                    return true
                }
                // Other aqv3 links are sent out as VIEW intents, and launch failures are ignored.
                // Returning true keeps the WebView from trying to load a custom scheme.
                if (uri.scheme == "aqv3") {
                    try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
                    return true
                }
                val host = uri.host ?: return false
                // Google OAuth pages are replaced by the native Credential Manager sign-in.
                if (host == "accounts.google.com" &&
                    (uri.path ?: "").startsWith("/o/oauth2")) {
                    // Returning true cancels the OAuth page load, and the native sign-in result
                    // then decides which page loads next.
                    runOnUiThread { signInWithGoogle() }
                    return true
                }
                // Internal and auth hosts stay in the WebView; other user-initiated links open externally.
                if (!BuildConfigCompat.isInternalHost(host) && !BuildConfigCompat.isAuthHost(host)) {
                    // Failures other than ActivityNotFoundException are not caught here.
                    if (req.hasGesture()) {
                        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: ActivityNotFoundException) {}
                        return true
                    }
                }
                return false
            }

            override fun onReceivedError(
                v: WebView?, req: WebResourceRequest?, err: WebResourceError?
            ) {
                // Sub-resource failures are ignored; only a failed top-level load replaces the
                // page.
                if (req?.isForMainFrame != true) return
                val scheme = req.url.scheme
                // Limiting this to http(s) means an error loading the file: offline asset itself
                // cannot send the WebView into a reload loop. Example: a failed load of
                // WEB_URL/settings stores that address as the retry target, then shows the offline
                // asset.
                if (scheme == "http" || scheme == "https") {
                    offlineRetryUrl = OfflinePage.retryUrl(
                        req.url.toString(), BuildConfigCompat.WEB_URL
                    )
                    v?.loadUrl("file:///android_asset/offline.html")
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                // Returning true marks the message as handled after it is copied to the log.
                Log.i("", "[${cm.messageLevel()}] ${cm.message()} @${cm.sourceId()}:${cm.lineNumber()}")
                return true
            }

            // Returns true only once the picker activity has launched; on a false return the
            // WebView does not expect the callback, which is why the field is cleared on each
            // failure path.
            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // Answers a still-pending earlier request with null so that page is not left
                // waiting forever.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                return try {
                    // If params is null or yields no intent, the method gives up and reports the
                    // chooser as not handled.
                    val intent = params?.createIntent() ?: run {
                        filePathCallback = null
                        return false
                    }
                    fileChooserLauncher.launch(intent)
                    true
                } catch (_: Exception) {
                    filePathCallback = null
                    Toast.makeText(this@MainActivity, "파일 선택기를 열 수 없어요", Toast.LENGTH_SHORT).show()
                    false
                }
            }
        }

        // Every download the page starts is handed to WebDownload.start with the server's headers
        // and MIME type.
        web.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            WebDownload.start(this, url, userAgent, contentDisposition, mimetype)
        }

        // Bridge methods run on a WebView background thread, not the UI thread, so the bridges
        // that touch views or web.url post to runOnUiThread.
        web.addJavascriptInterface(ScrollBridge(), "AndroidScroll")
        web.addJavascriptInterface(PairBridge(), "AndroidPair")
        web.addJavascriptInterface(OrderPinBridge(), "AndroidOrderPin")
        // Must run after the WebView exists and before the first loadUrl, so the document-start
        // script is in place for the first page.
        installTickMotionUnlatch()

        // Pull-to-refresh only engages while the page reports it is scrolled to the top.
        refresh.setOnRefreshListener { retryPage() }
        // Returning true means the child can still scroll up, which blocks the refresh gesture
        // until the page reports that it is at the top.
        refresh.setOnChildScrollUpCallback { _, _ -> !contentAtTop }

        // Goes back in WebView history first. With no history left, the callback disables itself
        // so the dispatcher falls through to the default back action, then re-enables itself in
        // case the activity stays alive.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        NotificationHelper.ensureChannel(this)
        // The runtime notification permission exists only from Android 13, and the request is made
        // only when it has not been granted yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }

        // Listen for completed app update downloads.
        val receiver = UpdateChecker.DownloadCompleteReceiver()
        // From Android 13 a runtime-registered receiver must declare an export flag; older
        // versions use the plain overload. onDestroy unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, UpdateChecker.downloadCompleteFilter(),
                Context.RECEIVER_EXPORTED)
        } else registerReceiver(receiver, UpdateChecker.downloadCompleteFilter())
        updateDownloadReceiver = receiver
        // These schedulers run on every onCreate, including recreation after a configuration
        // change.
        AckReminder.schedule(this)
        NoticePoll.ensureScheduled(this)
        UpdateChecker.schedulePeriodic(this)
        UpdateChecker.checkOnLaunch(this)

        // The || chain short-circuits, so the first handler that claims the link wins, and that
        // handler loads its own page. On recreation the bundle is non-null, and
        // onRestoreInstanceState loads instead.
        if (savedInstanceState == null &&
            !handleApplock(intent) && !handleKakaoHook(intent) &&
            !handleDevicePair(intent) && !handleReviewPopup(intent) &&
            !handleTradeAlarm(intent) && !handleAppUpdate(intent)) {
            web.loadUrl(startUrl(intent))
        }
    }

    /**
     * While the offline asset is showing, a reload would only reload the asset, so the stored
     * http(s) URL is loaded instead.
     */
    private fun retryPage() {
        if (web.url == "file:///android_asset/offline.html") web.loadUrl(offlineRetryUrl) else web.reload()
    }

    private fun handleAppUpdate(intent: Intent?): Boolean {
        val link = intent?.data ?: return false
        if (link.scheme != "aqv3" || link.host != "update") return false
        UpdateChecker.startUpdateFlow(this)
        return true
    }

    /**
     * A tradealarm link has two forms: pick=1 opens a time picker, and any other form sets the
     * on/off state from the on parameter.
     */
    private fun handleTradeAlarm(intent: Intent?): Boolean {
        val link = intent?.data ?: return false
        if (link.scheme != "aqv3" || link.host != "tradealarm") return false

        // Time pick: save the chosen time and reschedule if the alarm is on.
        if (link.getQueryParameter("pick") == "1") {
            // The picker opens at the saved hour and minute in 24-hour mode. The settings page is
            // loaded only after a time is chosen, so cancelling leaves the current page as it is.
            val (h, m) = TradeAlarm.timeParts(this)
            TimePickerDialog(this, { _, hr, mn ->
                TradeAlarm.setTime(this, hr, mn)
                if (TradeAlarm.isEnabled(this)) TradeAlarm.schedule(this)
                // Zero-pads both fields; for example, 9 and 5 become "09:05".
                val t = "%02d:%02d".format(hr, mn)
                web.loadUrl(settingsReturn("aqalarm", t))
            }, h, m, true).show()
            return true
        }

        // On/off toggle: apply it natively and echo the state back to the settings page.
        val enable = link.getQueryParameter("on") == "1"
        TradeAlarm.setEnabled(this, enable)
        if (enable) TradeAlarm.schedule(this) else TradeAlarm.cancel(this)
        Toast.makeText(this, if (enable) "체결 기록 알림 켜짐" else "체결 기록 알림 꺼짐",
            Toast.LENGTH_SHORT).show()
        web.loadUrl(settingsReturn("aqalarmon", if (enable) "1" else "0"))
        return true
    }

    /**
     * Reloads the current page with aqreview=1. When the current URL is blank or not http (for
     * example, the offline asset), it falls back to the site root instead.
     */
    private fun handleReviewPopup(intent: Intent?): Boolean {
        val link = intent?.data ?: return false
        if (link.scheme != "aqv3" || link.host != "review") return false

        var target = web.url.orEmpty()
        if (target.isBlank() || !target.startsWith("http")) {
            target = BuildConfigCompat.WEB_URL.trimEnd(*charArrayOf()) + "/"
        }
        web.loadUrl(withReviewFlag(target))
        return true
    }

    /**
     * Combines the /settings address, one key/value pair that echoes the applied state, and the
     * current time in milliseconds.
     */
    private fun settingsReturn(qp: String, v: String): String =
        settingsReturnUrl(BuildConfigCompat.WEB_URL.trimEnd(*charArrayOf()) + "/settings", qp, v,
            System.currentTimeMillis())

    private fun withReviewFlag(url: String): String = withFlag(url, "aqreview", "1")

    private fun withFlag(url: String, k: String, v: String): String {
        return try {
            val uri = Uri.parse(url)
            if (uri.getQueryParameter(k) != null) return url
            val frag = uri.fragment
            val out = uri.buildUpon()
                .fragment(null)
                .appendQueryParameter(k, v)
                .build()
            if (frag.isNullOrBlank()) out.toString() else "$out#$frag"
        } catch (_: Exception) {
            // The fallback when parsing or building throws appends by plain text: "a?b=1" gives
            // "a?b=1&k=v", and "a" gives "a?k=v".
            val sep = if (url.contains("?")) "&" else "?"
            "${url}${sep}${k}=${v}"
        }
    }

    /**
     * The token is stored only if the user taps the positive button. The /mobile_review page loads
     * either way, and the dialog stays on top of it; with a blank or missing token, no dialog is
     * shown.
     */
    private fun handleDevicePair(intent: Intent?): Boolean {
        val link = intent?.data ?: return false
        if (link.scheme != "aqv3" || link.host != "pair") return false
        val tok = link.getQueryParameter("token")
        if (!tok.isNullOrBlank()) {
            // Binding the device to an account needs the user's explicit consent.
            AlertDialog.Builder(this)
                .setTitle("기기 연결")
                .setMessage(
                    "이 기기를 체결 기록 계정에 연결할까요? " +
                        "직접 요청한 연결이 아니면 취소를 눌러 주세요."
                )
                .setNegativeButton("취소", null)
                .setPositiveButton("연결") { _, _ ->
                    TradeIngest.setDeviceToken(this, tok)
                    Toast.makeText(this, "이 기기가 연결됐어요", Toast.LENGTH_SHORT).show()
                }
                .show()
        }
        // Return to the review page.
        web.loadUrl(BuildConfigCompat.WEB_URL.trimEnd(*charArrayOf()) + "/mobile_review")
        return true
    }

    /**
     * Sets the hook flag in TradeIngest from the on parameter, and when turning it on without
     * notification access, also opens the listener-access settings.
     */
    private fun handleKakaoHook(intent: Intent?): Boolean {
        val link = intent?.data ?: return false
        if (link.scheme != "aqv3" || link.host != "kakaohook") return false
        val on = link.getQueryParameter("on") == "1"
        TradeIngest.setHookEnabled(this, on)
        Toast.makeText(
            this,
            if (on) "체결 알림 자동 기록 켜짐" else "체결 알림 자동 기록 꺼짐",
            Toast.LENGTH_SHORT
        ).show()
        // Without notification access nothing is recorded; send the user to the grant screen.
        if (on && !isNotificationAccessGranted()) {
            Toast.makeText(
                this,
                "‘알림 접근’ 권한을 허용해야 자동 기록이 동작해요." +
                    " 허용 스위치가 회색으로 잠겨 있으면 설정 > 앱 > 퀀스 > 오른쪽 위 점 세 개 메뉴 >" +
                    " ‘제한된 설정 허용’을 먼저 눌러 주세요",
                Toast.LENGTH_LONG
            ).show()
            // If the system has no listener-settings screen, the toasts are the only guidance
            // left.
            try {
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            } catch (_: Exception) { }
        }
        // Echo the applied state ("1"/"0") back to the settings page.
        web.loadUrl(settingsReturn("aqhook", if (on) "1" else "0"))
        return true
    }

    /** One-time ask to exempt the app from battery optimization; marked as prompted before showing. */
    private fun promptBatteryOpt() {
        HookWatch.markBattPrompted(this)
        AlertDialog.Builder(this)
            .setTitle("밤에도 체결을 놓치지 않게")
            .setMessage(
                "휴대폰이 밤사이 퀀스를 멈추면 체결 알림을 읽지 못해 자동 기록이 늦어질 수 있어요. " +
                    "배터리 최적화에서 퀀스를 제외해 주세요."
            )
            .setNegativeButton("나중에", null)
            .setPositiveButton("설정 열기") { _, _ ->
                try {
                    // Tries the app-specific request screen first; only ActivityNotFoundException
                    // leads to the general list.
                    startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName")
                        )
                    )
                } catch (_: ActivityNotFoundException) {
                    // Fall back to the general battery optimization list.
                    try {
                        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    } catch (_: Exception) {
                        Toast.makeText(this, "설정 화면을 열 수 없어요", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .show()
    }

    private fun isNotificationAccessGranted(): Boolean = HookHealth.isAccessGranted(this)

    /**
     * Builds a Sign in with Google request for GOOGLE_CLIENT_ID. Callbacks run on the main
     * executor, so the runOnUiThread calls inside them run at once. The null cancellation signal
     * means the request cannot be cancelled from here.
     */
    private fun signInWithGoogle() {
        val googleIdOption = GetSignInWithGoogleOption
            .Builder(BuildConfigCompat.GOOGLE_CLIENT_ID)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        val credentialManager = CredentialManager.create(this)
        credentialManager.getCredentialAsync(
            this,
            request,
            null,
            ContextCompat.getMainExecutor(this),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val credential = result.credential
                    // Only a custom credential of the Google ID-token type is accepted; any other
                    // credential type ends as "unsupported".
                    if (credential is CustomCredential &&
                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) {
                        try {
                            val google = GoogleIdTokenCredential.createFrom(credential.data)
                            // The ID token is URL-encoded into the idt parameter, so characters
                            // such as '+' and '/' survive the query string.
                            val mobileLogin = BuildConfigCompat.WEB_URL.trimEnd(*charArrayOf()) +
                                "/mobile_login?idt=" + Uri.encode(google.idToken)
                            runOnUiThread { web.loadUrl(mobileLogin) }
                            return
                        } catch (_: Exception) {
                            runOnUiThread { onSignInFailed("token") }
                            return
                        }
                    }
                    runOnUiThread { onSignInFailed("unsupported") }
                }

                override fun onError(e: GetCredentialException) {
                    // The reason is only the exception's class name, and it goes to the log, not
                    // to the user.
                    runOnUiThread { onSignInFailed(e.javaClass.simpleName) }
                }
            }
        )
    }

    /**
     * Logs the reason, tells the user, and loads /login so the WebView is not left where the OAuth
     * navigation was cancelled.
     */
    private fun onSignInFailed(reason: String) {
        Log.i("", "Google sign-in incomplete: $reason")
        Toast.makeText(
            this,
            "Google 로그인을 마치지 못했어요. 다시 시도해 주세요",
            Toast.LENGTH_SHORT
        ).show()
        web.loadUrl(BuildConfigCompat.WEB_URL.trimEnd(*charArrayOf()) + "/login")
    }

    /**
     * Sets the lock flag in BiometricGate from the on parameter, where a missing parameter means
     * off. Both onCreate and onNewIntent check this handler first.
     */
    private fun handleApplock(intent: Intent?): Boolean {
        val link = intent?.data ?: return false
        if (link.scheme != "aqv3" || link.host != "applock") return false
        val on = link.getQueryParameter("on") == "1"
        BiometricGate.setEnabled(this, on)
        Toast.makeText(this, if (on) "앱 잠금 켜짐" else "앱 잠금 꺼짐", Toast.LENGTH_SHORT).show()
        // Echo the applied state back to the settings page.
        web.loadUrl(settingsReturn("aqlock", if (on) "1" else "0"))
        return true
    }

    /**
     * Any aqv3 link except applock maps to WEB_URL plus its path parameter, which defaults to "/"
     * and gains a leading slash when missing. For example, path=settings gives WEB_URL +
     * "/settings". A null or non-aqv3 intent gives WEB_URL.
     */
    private fun startUrl(intent: Intent?): String {
        val link = intent?.data
        if (link != null && link.scheme == "aqv3" && link.host != "applock") {
            val path = (link.getQueryParameter("path") ?: "/").let { if (it.startsWith("/")) it else "/$it" }
            return BuildConfigCompat.WEB_URL.trimEnd(*charArrayOf()) + path
        }
        return BuildConfigCompat.WEB_URL
    }

    /**
     * Runs the same handler chain as onCreate. Intents that are not aqv3, such as a plain
     * relaunch, keep the current page instead of reloading.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (handleApplock(intent) || handleKakaoHook(intent) || handleDevicePair(intent) ||
            handleReviewPopup(intent) || handleTradeAlarm(intent) || handleAppUpdate(intent)) return
        if (intent.data?.scheme != "aqv3") return
        web.loadUrl(startUrl(intent))
    }

    override fun onResume() {
        super.onResume()
        // The WebView stays hidden until the success callback. The failure callback closes every
        // activity in the task.
        if (!unlocked && BiometricGate.shouldLock(this)) {
            // Hide the page while the unlock prompt is up.
            web.visibility = View.INVISIBLE
            BiometricGate.prompt(this, {
                unlocked = true
                web.visibility = View.VISIBLE
            }, { finishAffinity() })
        }
        // Resumes the WebView's timers and scripts, which onPause suspended.
        web.onResume()
        HookHealth.beat(this)
        // Battery prompt only when not behind the unlock prompt.
        if (unlocked || !BiometricGate.shouldLock(this)) {
            if (HookWatch.battPromptDue(this)) promptBatteryOpt()
        }
        UpdateChecker.checkOnLaunch(this)
        // Handles a pin that was requested while the overlay permission was missing and that is
        // now grantable, for example after the user granted it outside the settings round trip.
        if (pinRound.wanted && OrderPinOverlay.canDraw(this)) {
            Log.i("OrderPin", "resume with pending pin and permission -> arm")
            applyPin(true, pinRound.payload.orEmpty())
        }
    }

    override fun onPause() {
        // The WebView is paused before the framework pause.
        web.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key is read back by onCreate through OfflinePage.retryUrl.
        outState.putString(STATE_OFFLINE_RETRY_URL, offlineRetryUrl)
        // Keep WebView history across activity recreation.
        web.saveState(outState)
    }

    override fun onRestoreInstanceState(state: Bundle) {
        super.onRestoreInstanceState(state)
        // A null result means there was no history to restore. Because onCreate skips its initial
        // load when a bundle exists, this fallback is the only load on that path.
        if (web.restoreState(state) == null) web.loadUrl(startUrl(intent))
    }

    /**
     * Holds the state of one order-pin request across page pushes, the permission dialog and the
     * settings trip; onResume reads its wanted flag and payload.
     */
    private val pinRound = OrderPinRound()

    /**
     * The overlay-permission dialog currently shown, if any. Each new prompt and each attach or
     * close dismisses it first.
     */
    private var pinDialog: AlertDialog? = null

    private fun dismissPinDialog() {
        pinDialog?.takeIf { it.isShowing }?.dismiss()
        pinDialog = null
    }

    /**
     * The result code is ignored. The permission is checked directly, starting a retry sequence at
     * attempt 0.
     */
    private val overlayPermLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            afterOverlaySettings(0)
        }

    /** Re-checks the overlay permission after returning from system settings;
     *  the round decides whether to attach, retry later, or report a refusal. */
    private fun afterOverlaySettings(attempt: Int) {
        if (isDestroyed) return
        val canDraw = OrderPinOverlay.canDraw(this)
        val next = pinRound.onSettingsReturn(canDraw, attempt)
        Log.i("OrderPin", "settings-return attempt=$attempt canDraw=$canDraw -> $next")
        when (next) {
            OrderPinRound.Next.Attach -> applyPin(true, pinRound.payload.orEmpty())
            is OrderPinRound.Next.Retry ->
                web.postDelayed({ afterOverlaySettings(attempt + 1) }, next.delayMs)
            OrderPinRound.Next.Denied -> reportPinDenied()
            OrderPinRound.Next.Nothing -> Unit
        }
    }

    /** push(pin, payload) from the page + resume reconcile both land here. */
    private fun applyPin(pin: Boolean, payload: String, explicit: Boolean = true) {
        if (!OrderPinOverlay.state.acceptsPush(pin, explicit)) {
            Log.i("OrderPin", "push ignored while background pin=$pin explicit=$explicit url=${web.url}")
            return
        }
        pinRound.onPush(pin, payload)
        if (!pin) {
            dismissPinDialog()
            OrderPinOverlay.disarm(this)
            return
        }
        val canDraw = OrderPinOverlay.canDraw(this)
        val d = OrderPinPolicy.decide(
            OrderPinPolicy.parse(payload),
            canDraw,
            OrderPinOverlay.killFlag(this),
            System.currentTimeMillis()
        )
        // Logs the helper's canDraw next to the raw Settings.canDrawOverlays value, so a mismatch
        // between them shows up in the logs.
        Log.i("OrderPin", "applyPin canDraw=$canDraw settings=${Settings.canDrawOverlays(this)} -> ${d.javaClass.simpleName} url=${web.url}")
        when (d) {
            is OrderPinPolicy.Decision.Attach -> {
                dismissPinDialog()
                pinRound.onAttach()
                OrderPinOverlay.arm(this, payload)
            }
            OrderPinPolicy.Decision.RequestPermission -> {
                // The dialog opens only when onNeedPermission returns true.
                if (pinRound.onNeedPermission()) promptOverlayPermission()
            }
            OrderPinPolicy.Decision.Close -> {
                dismissPinDialog()
                pinRound.onClose()
                OrderPinOverlay.disarm(this)
            }
        }
    }

    /**
     * Replaces any open dialog. Refusing and cancelling both mark the round dismissed and report
     * the refusal. Opening settings hands control to overlayPermLauncher and then to
     * afterOverlaySettings.
     */
    private fun promptOverlayPermission() {
        dismissPinDialog()
        pinDialog = AlertDialog.Builder(this)
            .setTitle("주문표 자동 띄우기")
            .setMessage(
                "앱을 내려도 오늘의 주문표가 화면에 남게 하려면 '다른 앱 위에 표시' 권한이 필요해요. " +
                    "설정 화면에서 퀀스를 켜 주세요. 원치 않으면 설정 > 앱 알림에서 주문표 자동 띄우기를 끄면 돼요."
            )
            .setNegativeButton("괜찮아요") { di, _ ->
                pinRound.onDismissed()
                // Calling dismiss does not fire the cancel listener, so a refusal is reported
                // once, not twice.
                di.dismiss()
                reportPinDenied()
            }
            .setOnCancelListener {
                // Cancelling the dialog counts as a refusal.
                pinRound.onDismissed()
                reportPinDenied()
            }
            .setPositiveButton("설정 열기") { di, _ ->
                di.dismiss()
                // Tries the app-specific permission screen first, then the general list; if both
                // fail, the user gets a toast and no refusal is reported.
                try {
                    overlayPermLauncher.launch(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")
                        )
                    )
                } catch (_: Exception) {
                    // Fall back to the general overlay permission list.
                    try {
                        overlayPermLauncher.launch(
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                        )
                    } catch (_: Exception) {
                        Toast.makeText(this, "설정 화면을 열 수 없어요", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .show()
    }

    /** Tell the page the overlay permission was refused by reloading it with a flag. */
    private fun reportPinDenied() {
        Log.i("OrderPin", "denied -> web reload url=${web.url}")
        // Falls back to the site root when the current page is not http, such as the offline
        // asset. withFlag adds nothing if aqpin is already in the URL.
        var target = web.url.orEmpty()
        if (target.isBlank() || !target.startsWith("http")) {
            target = BuildConfigCompat.WEB_URL.trimEnd(*charArrayOf()) + "/"
        }
        web.loadUrl(withFlag(target, "aqpin", "denied"))
    }

    /**
     * Called by the order-pin script on the bridge thread. The hop to the UI thread is needed
     * because onOwnPage reads web.url.
     */
    private inner class OrderPinBridge {
        @JavascriptInterface
        fun push(pin: Boolean, payload: String, explicit: Boolean) {
            // A push from any page that is not internal is dropped silently.
            runOnUiThread { if (onOwnPage()) applyPin(pin, payload, explicit) }
        }
    }

    /**
     * The overlay is told about every start, including the first one and those after configuration
     * changes.
     */
    override fun onStart() {
        super.onStart()
        OrderPinOverlay.onForeground(this)
    }

    /**
     * unlocked is reset on every stop, including configuration changes, so the next onResume
     * evaluates shouldLock again.
     */
    override fun onStop() {
        // Only a real move to the background (not finishing, not a config change) notifies the overlay.
        val movedToBackground = !isFinishing && !isChangingConfigurations
        Log.i("OrderPin", "onStop finishing=$isFinishing configChange=$isChangingConfigurations")
        if (movedToBackground) OrderPinOverlay.onBackground(this)
        unlocked = false
        super.onStop()
    }

    /**
     * Disarms the overlay and dismisses the dialog on every destroy, recreation included. Errors
     * from unregistering the receiver are ignored.
     */
    override fun onDestroy() {
        Log.i("OrderPin", "onDestroy finishing=$isFinishing configChange=$isChangingConfigurations")
        dismissPinDialog()
        OrderPinOverlay.disarm(this)
        updateDownloadReceiver?.let {
            try { unregisterReceiver(it) } catch (_: Exception) {}
        }
        updateDownloadReceiver = null
        super.onDestroy()
    }

    /** The bridges answer only the app's own pages (WebView is read on the UI thread). */
    private fun onOwnPage(): Boolean = BuildConfigCompat.isInternalHost(Uri.parse(web.url.orEmpty()).host.orEmpty())

    /**
     * Only stores the flag; the refresh layout reads it through setOnChildScrollUpCallback.
     */
    private inner class ScrollBridge {
        @JavascriptInterface
        fun setAtTop(atTop: Boolean) { contentAtTop = atTop }
    }

    /** Receives the device token the page exposes and binds it to this install. */
    private inner class PairBridge {
        @JavascriptInterface
        fun setToken(token: String?) {
            // Ignores null, blank and the literal text "null", which a page may produce from a
            // missing value.
            val t = token?.trim()?.takeIf { it.isNotBlank() && it != "null" } ?: return
            val app = applicationContext
            // A token equal to the last seen bootstrap token returns here, before any thread
            // switch.
            if (t == TradeIngest.pairBootstrapSeen(app)) return
            // The page check happens on the UI thread, and the pairing work then runs on a new
            // thread, off the main thread. A null result from PairPolicy.resolve leaves the stored
            // token unchanged.
            runOnUiThread { if (onOwnPage()) Thread {
                val resolved = PairPolicy.resolve(
                    t,
                    TradeIngest.deviceToken(app),
                    TradeIngest.pairBootstrapSeen(app),
                    { TradeIngest.pairDevice(app, it) },
                ) ?: return@Thread
                TradeIngest.setDeviceToken(app, resolved)
                Log.i("PairBridge", "device token bound to this install")
                // Sends a health beat with the extra flag after a successful bind.
                HookHealth.beat(app, true)
            }.start() }
        }
    }

    // Turns off the page's reduced-motion latch when system animations are off
    // but no screen reader is in use.
    private fun installTickMotionUnlatch() {
        // Reads the animator duration scale, treating an unset value as 1. Only an exact 0 counts
        // as motion off.
        val motionOff = Settings.Global.getFloat(
            contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        val a11y = getSystemService(Context.ACCESSIBILITY_SERVICE)
                as AccessibilityManager
        // Touch exploration being on is taken as a screen reader in use, and then the page's
        // reduced-motion behaviour is left as it is.
        if (!motionOff || a11y.isTouchExplorationEnabled) return
        // Document-start scripts need WebView support for DOCUMENT_START_SCRIPT; without it the
        // method returns and nothing is installed.
        if (!WebViewFeature.isFeatureSupported(
                WebViewFeature.DOCUMENT_START_SCRIPT)) return
        try {
            // WEB_URL is passed as the only allowed-origin rule, so the override runs only in
            // frames that match it. It runs before any page script, so every later matchMedia call
            // is wrapped.
            WebViewCompat.addDocumentStartJavaScript(web, RM_UNLATCH_JS, setOf(BuildConfigCompat.WEB_URL))
            Log.i("", "tick-motion unlatch installed (animator scale 0, no screen reader)")
        } catch (e: Exception) {
            Log.i("", "tick-motion unlatch skipped: $e")
        }
    }

    companion object {
        /**
         * Bundle key shared by onSaveInstanceState and onCreate.
         */
        private const val STATE_OFFLINE_RETRY_URL = "offline_retry_url"

        // Makes "prefers-reduced-motion: reduce" media queries report no match.
        private const val RM_UNLATCH_JS = """
(function(){
  try {
    var mm = window.matchMedia.bind(window);
    window.matchMedia = function(q){
      var s = String(q);
      if (s.indexOf('prefers-reduced-motion') !== -1 && /:\s*reduce\s*\)/.test(s)) {
        return { media: s, matches: false, onchange: null,
                 addListener: function(){}, removeListener: function(){},
                 addEventListener: function(){}, removeEventListener: function(){},
                 dispatchEvent: function(){ return false; } };
      }
      return mm(q);
    };
  } catch (e) {}
})();
"""

        // Forces the page's root containers to the current viewport height.
        private const val HEIGHT_FIX_JS = """
(function(){
  function fix(){
    var h = window.innerHeight; if(!h) return;
    var s = document.getElementById('aiq_h_fix');
    if(!s){ s = document.createElement('style'); s.id = 'aiq_h_fix'; document.head.appendChild(s); }
    s.textContent =
      'html,body,#root,[data-testid="stScreencast"]{height:'+h+'px !important;min-height:'+h+'px !important;}' +
      '[data-testid="stApp"]{height:'+h+'px !important;min-height:'+h+'px !important;}' +
      '[data-testid="stMain"]{height:'+h+'px !important;}';
  }
  fix(); setTimeout(fix,300); setTimeout(fix,1000);
  window.addEventListener('resize', fix);
  window.addEventListener('orientationchange', function(){ setTimeout(fix,200); });
})();
"""
        // Reports to AndroidScroll whether the scrolled element (or the page) is at its top.
        private const val SCROLL_HOOK_JS = """
(function(){
  if (window.__aqScrollHooked) return;
  window.__aqScrollHooked = true;
  function report(e){
    var t = e && e.target && e.target.scrollTop !== undefined ? e.target : document.scrollingElement;
    if (window.AndroidScroll) window.AndroidScroll.setAtTop(!t || t.scrollTop <= 0);
  }
  window.addEventListener('scroll', report, true);
  report();
})();
"""

        // Polls for the page's device-token element and hands the token to AndroidPair.
        private const val PAIR_PULL_JS = """
(function(){
  if (window.__aqPairPulled) return;
  window.__aqPairPulled = true;
  var tries = 0;
  var iv = setInterval(function(){
    tries++;
    try {
      var e = document.getElementById('aq-device-token');
      if (e) {
        var t = e.getAttribute('data-token');
        if (t && window.AndroidPair) { window.AndroidPair.setToken(t); }
        clearInterval(iv);
      }
    } catch (err) {}
    if (tries > 20) clearInterval(iv);
  }, 500);
})();
"""

        // Watches the order-pin element and pushes changes to AndroidOrderPin.
        private const val ORDER_PIN_PULL_JS = """
(function(){
  if (window.__aqPinHooked) return;
  window.__aqPinHooked = true;
  var last = null, miss = 0;
  setInterval(function(){
    try {
      var e = document.getElementById('aq-orders-pin');
      if (!e) { if (++miss < 2) return; } else { miss = 0; }
      var pin = !!(e && e.getAttribute('data-pin') === '1');
      var pl  = e ? (e.getAttribute('data-payload') || '') : '';
      var sig = (e ? 'e' : '-') + (pin ? '1' : '0') + '|' + pl;
      if (sig === last) return;
      last = sig;
      if (window.AndroidOrderPin) window.AndroidOrderPin.push(pin, pl, !!e);
    } catch (err) {}
  }, 1000);
})();
"""
    }
}
