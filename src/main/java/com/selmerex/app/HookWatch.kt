/*
 * Keeps the notification hook alive: a periodic job that, while the hook is on, asks the system to
 * rebind the listener and sends a heartbeat; and the one-time battery-optimization prompt.
 */
package com.selmerex.app

import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.service.notification.NotificationListenerService

object HookWatch {
    const val JOB_ID = 3
    private const val PREFS = "hook"

    fun schedule(ctx: Context) = PeriodicJobs.schedule(ctx, JOB_ID, 15 * 60_000L)

    fun watch(ctx: Context) {
        if (!TradeIngest.isHookEnabled(ctx)) return
        if (HookHealth.isAccessGranted(ctx)) {
            NotificationListenerService.requestRebind(ComponentName(ctx, TradeAlertListener::class.java))
        }
        HookHealth.beat(ctx)
    }

    fun markBattPrompted(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("batt_prompted", true).apply()
    }

    fun battPromptDue(ctx: Context): Boolean =
        TradeIngest.isHookEnabled(ctx) &&
            !ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("batt_prompted", false) &&
            !ctx.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(ctx.packageName)
}
