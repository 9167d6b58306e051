/*
 * Application subclass whose onCreate does process-wide setup: it gets the WebView cookie store,
 * syncs then applies ThemePref, and schedules HookWatch and NoticePoll.
 */
package com.selmerex.app

import android.app.Application
import android.webkit.CookieManager

class QuansApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialize the WebView cookie store up front.
        CookieManager.getInstance()
        ThemePref.sync(this)
        ThemePref.apply(this)
        HookWatch.schedule(this)
        NoticePoll.ensureScheduled(this)
    }
}
