/*
 * Runs the whole app once under Robolectric and prints its observable side effects instead of
 * asserting them. Control runs from an optional deep-link intent, through activity setup and a
 * fixed idle wait, into read-only queries of the shadowed system services. Launch has no
 * assertions, so it succeeds whatever the app did.
 */
package com.selmerex.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric (the host's part only): QuansApp and MainActivity, with the
 * aqv3:// link of -Dlink=... if given, lets it run, and prints what the app did.
 * mvn -q test -Dtest=Launch -Dlink='aqv3://tradealarm?on=1'
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        // The stub server is started before the activity so that the app's first network calls
        // already find it listening.
        TestKit.stub()
        // A blank property counts as absent, so the activity is then built with a null intent and
        // gets the default launch.
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The condition never holds, so this always runs the full wait: 100 rounds of idling the
        // main looper with a 50 ms sleep each, about 5 s. That gives background work time to post
        // its results. The false result is ignored.
        TestKit.until { false }
        val app = RuntimeEnvironment.getApplication()
        println("== app: ${app.javaClass.simpleName}, link: ${link ?: "-"}")
        println("web: ${shadowOf(TestKit.webOf(activity.window.decorView)).lastLoadedUrl}")
        ShadowToast.getTextOfLatestToast()?.let { println("toast (latest of ${ShadowToast.shownToastCount()}): $it") }
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("dialog: ${shadowOf(it).title} / ${shadowOf(it).message}") }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach {
            println("alarm: at ${java.util.Date(it.triggerAtMs)}")
        }
        // Integer division truncates the interval, so 90 000 ms prints as "1 min".
        app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.forEach {
            println("job: ${it.id} every ${it.intervalMillis / 60_000} min")
        }
        // The sequence ends at the first null, and each nextStartedActivity call consumes one
        // intent, so every started activity is printed once, in start order.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("started: $it") }
    }
}
