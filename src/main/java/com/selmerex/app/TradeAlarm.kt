/*
 * The daily trade-record alarm: its time and switch in SharedPreferences, an exact (or, without
 * that permission, inexact) AlarmManager alarm at that time, and a receiver that posts the
 * notification and schedules the next day.
 */
package com.selmerex.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

object TradeAlarm {
    const val NOTIFY_ID = 4
    private const val PREFS = "trade_alarm"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun timeParts(ctx: Context): Pair<Int, Int> =
        prefs(ctx).getInt("hour", 15) to prefs(ctx).getInt("minute", 40)

    fun setTime(ctx: Context, hour: Int, minute: Int) {
        prefs(ctx).edit().putInt("hour", hour).putInt("minute", minute).apply()
    }

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("on", false)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("on", on).apply()
    }

    /** The next time of day hour:minute after nowMillis. */
    fun nextAt(nowMillis: Long, hour: Int, minute: Int): Long {
        val c = Calendar.getInstance().apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        if (c.timeInMillis <= nowMillis) c.add(Calendar.DAY_OF_MONTH, 1)
        return c.timeInMillis
    }

    private fun pending(ctx: Context) = PendingIntent.getBroadcast(
        ctx, 0, Intent(ctx, Receiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun schedule(ctx: Context) {
        val (h, m) = timeParts(ctx)
        val at = nextAt(System.currentTimeMillis(), h, m)
        val am = ctx.getSystemService(AlarmManager::class.java)!!
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(ctx))
        } else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(ctx))
    }

    fun cancel(ctx: Context) {
        ctx.getSystemService(AlarmManager::class.java)!!.cancel(pending(ctx))
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (!isEnabled(ctx)) return
            NotificationHelper.post(ctx, NOTIFY_ID, "오늘 체결을 기록할 시간이에요",
                "눌러서 오늘의 체결을 확인해 주세요", "aqv3://review")
            schedule(ctx)
        }
    }
}
