/*
 * The app's notification channel and the one way it posts a notification: small icon, title,
 * text, a tap that opens an aqv3:// link in MainActivity, and optional actions with links of their
 * own.
 */
package com.selmerex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object NotificationHelper {
    const val CHANNEL = "quans"
    const val FILL_BASE = 1000
    const val NOTICE_BASE = 2000

    fun ensureChannel(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    private fun open(ctx: Context, link: String, req: Int): PendingIntent = PendingIntent.getActivity(
        ctx, req,
        Intent(Intent.ACTION_VIEW, Uri.parse(link), ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun post(ctx: Context, id: Int, title: String, text: String, link: String,
             actions: List<Pair<String, String>> = emptyList()) {
        ensureChannel(ctx)
        val b = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(open(ctx, link, id))
        actions.forEachIndexed { i, (label, uri) ->
            b.addAction(Notification.Action.Builder(null, label, open(ctx, uri, id * 8 + i + 1)).build())
        }
        ctx.getSystemService(NotificationManager::class.java)!!.notify(id, b.build())
    }
}
