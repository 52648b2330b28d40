/*
 * Runs one VpnWatchdog tick tagged "job" each time the scheduler fires the job, doing the work
 * synchronously within the call.
 */
package com.quavitor.vpn;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/**
 * Задача JobScheduler, запускающая проверку VpnWatchdog.
 */
public final class VpnWatchdogJobService extends JobService {

    @Override
    public final boolean onStartJob(JobParameters jobParameters) {
        Log.i("VpnWatchdogJob", "Watchdog job fired");
        try {
            VpnWatchdog.onTick(getApplicationContext(), "job");
            // Returning false, both on success and after the logged failure, reports that no work
            // is still running.
            return false;
        } catch (Throwable th) {
            Log.e("VpnWatchdogJob", "Watchdog job failed", th);
            return false;
        }
    }

    @Override
    public final boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks JobScheduler to reschedule the job if it is stopped early.
        return true;
    }
}
