/*
 * The app's periodic work on JobScheduler: one job service that runs, off the main thread, the job
 * its id names (hook watch, notice poll, review reminder, update check).
 */
package com.selmerex.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

class PeriodicJobs : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            run(applicationContext, params.jobId)
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        fun run(ctx: Context, jobId: Int) {
            when (jobId) {
                HookWatch.JOB_ID -> HookWatch.watch(ctx)
                NoticePoll.JOB_ID -> NoticePoll.poll(ctx)
                AckReminder.JOB_ID -> AckReminder.check(ctx)
                UpdateChecker.JOB_ID -> UpdateChecker.check(ctx)
            }
        }

        /** Schedules the periodic job once; an already pending one stays. */
        fun schedule(ctx: Context, jobId: Int, periodMs: Long) {
            val js = ctx.getSystemService(JobScheduler::class.java)!!
            if (js.getPendingJob(jobId) != null) return
            js.schedule(
                JobInfo.Builder(jobId, ComponentName(ctx, PeriodicJobs::class.java))
                    .setPeriodic(periodMs)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build()
            )
        }
    }
}
