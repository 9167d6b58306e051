/*
 * Polls the server's notices for this device periodically and posts each new one once, as a
 * notification that opens its page; the newest notice id seen is remembered.
 */
package com.selmerex.app

import android.content.Context

object NoticePoll {
    const val JOB_ID = 4

    fun ensureScheduled(ctx: Context) = PeriodicJobs.schedule(ctx, JOB_ID, 60 * 60_000L)

    fun poll(ctx: Context) {
        val arr = TradeIngest.api("GET", "/api/notices", null, TradeIngest.deviceToken(ctx))
            ?.optJSONArray("notices") ?: return
        val p = ctx.getSharedPreferences("notice", Context.MODE_PRIVATE)
        var last = p.getLong("last_id", 0L)
        for (i in 0 until arr.length()) {
            val n = arr.getJSONObject(i)
            val id = n.optLong("id")
            if (id <= last) continue
            NotificationHelper.post(ctx, NotificationHelper.NOTICE_BASE + (id % 1000).toInt(),
                n.optString("title"), n.optString("body"),
                TradeAlertListener.pathLink(n.optString("path", "/")))
            last = id
        }
        p.edit().putLong("last_id", last).apply()
    }
}
