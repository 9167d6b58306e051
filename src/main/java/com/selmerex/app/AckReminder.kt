/*
 * Daily reminder: asks the server how many recorded fills still wait for the user's review and,
 * when any do, posts a notification that opens the review.
 */
package com.selmerex.app

import android.content.Context

object AckReminder {
    const val JOB_ID = 5
    const val NOTIFY_ID = 3

    fun schedule(ctx: Context) = PeriodicJobs.schedule(ctx, JOB_ID, 24 * 60 * 60_000L)

    fun check(ctx: Context) {
        val token = TradeIngest.deviceToken(ctx) ?: return
        val n = TradeIngest.api("GET", "/api/reviews/pending", null, token)?.optInt("count") ?: return
        if (n > 0) NotificationHelper.post(ctx, NOTIFY_ID, "확인할 체결이 ${n}건 있어요",
            "눌러서 체결 기록을 확인해 주세요", "aqv3://review")
    }
}
