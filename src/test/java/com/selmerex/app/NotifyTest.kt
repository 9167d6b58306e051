/*
 * Checks the app's scheduled and posted notifications: the trade alarm set by deep links and the
 * time picker, the alarm receiver, the notice poll job and the review reminder job. The tests read
 * state only through the notification-manager and alarm-manager shadows held in the fields. Jobs
 * are run directly through PeriodicJobs.run rather than waiting for the scheduler.
 */
package com.selmerex.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * This returns null when nothing is posted under the id, so assertNull(title(...)) checks that
     * a notification is absent.
     */
    private fun title(id: Int) = nm.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun tradeAlarmToggleAndTimePick() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = TestKit.webOf(controller.get().window.decorView)!!
        // newIntent delivers the link to the already running activity, as a second launch of the
        // link would.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("aqv3://tradealarm?on=1")))
        // No time has been picked yet, so the alarm is expected at the next 15:40, as computed by
        // nextAt from the current time.
        assertEquals(TradeAlarm.nextAt(System.currentTimeMillis(), 15, 40), alarms.nextScheduledAlarm!!.triggerAtTime)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("aqv3://tradealarm?pick=1")))
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(9, 5)
        // The time is set before the positive button is clicked, so the dialog's listener receives
        // 9:05.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(9 to 5, TradeAlarm.timeParts(app))
        assertEquals(TradeAlarm.nextAt(System.currentTimeMillis(), 9, 5), alarms.nextScheduledAlarm!!.triggerAtTime)
        // The picked time goes back to the page as the zero-padded aqalarm parameter, so 9 and 5
        // become "09:05".
        assertEquals("09:05", Uri.parse(shadowOf(web).lastLoadedUrl).getQueryParameter("aqalarm"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("aqv3://tradealarm?on=0")))
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun firedAlarmPostsItsNotificationAndSchedulesTheNextDay() {
        TradeAlarm.setEnabled(app, true)
        // The receiver is called directly with an empty intent. The alarm is enabled first,
        // because the test expects it to reschedule.
        TradeAlarm.Receiver().onReceive(app, Intent())
        assertEquals("오늘 체결을 기록할 시간이에요", title(TradeAlarm.NOTIFY_ID))
        assertNotNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun noticeIsPostedOnce() {
        // The stub server supplies the notice that the poll job fetches.
        TestKit.stub()
        // Only the application has started here, because no activity is built, yet the job is
        // already pending.
        assertNotNull(shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(NoticePoll.JOB_ID))
        PeriodicJobs.run(app, NoticePoll.JOB_ID)
        assertEquals("퀀스 공지", title(NotificationHelper.NOTICE_BASE + 1))
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // cancelAll removed the first notification, so an empty manager shows that the second run
        // skipped the notice it had already posted.
        PeriodicJobs.run(app, NoticePoll.JOB_ID)
        assertEquals(0, nm.size())
    }

    @Test
    fun reminderOnlyWhenReviewsArePending() {
        TestKit.stub()
        // The activity is built because this test expects the reminder job to be scheduled by
        // then.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNotNull(shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(AckReminder.JOB_ID))
        // The pin read from the stub page is paired, and the returned token is stored. The !!
        // fails the test if pairing returned null.
        TradeIngest.setDeviceToken(app, TradeIngest.pairDevice(app, TestKit.serverPin())!!)
        PeriodicJobs.run(app, AckReminder.JOB_ID)
        // With no trade sent yet, there is nothing to review and no reminder is posted.
        assertNull(title(AckReminder.NOTIFY_ID))
        TradeIngest.send(app, "키움증권", "[키움증권] 카카오 매수 체결 10주 71,500원", 1L)
        PeriodicJobs.run(app, AckReminder.JOB_ID)
        assertEquals("확인할 체결이 1건 있어요", title(AckReminder.NOTIFY_ID))
    }
}
