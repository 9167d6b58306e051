/*
 * Follows the page's theme: sync reads the "theme" cookie of WEB_URL (light, dark or system),
 * stores it and tells whether it changed; apply sets AppCompat's night mode from the stored value.
 */
package com.selmerex.app

import android.content.Context
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatDelegate

object ThemePref {
    private const val PREFS = "theme"
    private const val KEY = "mode"
    private const val COOKIE = "theme"

    fun sync(ctx: Context): Boolean {
        val cookies = CookieManager.getInstance().getCookie(BuildConfigCompat.WEB_URL) ?: return false
        val v = cookies.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=') ?: return false
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (p.getString(KEY, null) == v) return false
        p.edit().putString(KEY, v).apply()
        return true
    }

    fun apply(ctx: Context) {
        AppCompatDelegate.setDefaultNightMode(
            when (ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)) {
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
