/*
 * Health of the notification hook: whether this app is among the enabled notification listeners,
 * and a heartbeat to the server, throttled unless forced (as after pairing).
 */
package com.selmerex.app

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

object HookHealth {
    const val BEAT_EVERY_MS = 15 * 60_000L

    fun isAccessGranted(ctx: Context): Boolean =
        ctx.packageName in NotificationManagerCompat.getEnabledListenerPackages(ctx)

    fun beat(ctx: Context, force: Boolean = false) {
        val token = TradeIngest.deviceToken(ctx) ?: return
        val p = ctx.getSharedPreferences("hook", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!force && now - p.getLong("last_beat", 0L) < BEAT_EVERY_MS) return
        p.edit().putLong("last_beat", now).apply()
        val body = JSONObject().put("hook_on", TradeIngest.isHookEnabled(ctx))
            .put("access", isAccessGranted(ctx)).put("version", BuildConfig.VERSION_CODE)
        Thread { TradeIngest.api("POST", "/api/heartbeat", body, token) }.start()
    }
}
