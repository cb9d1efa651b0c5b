/*
 * Keeps BeaconService running through a persisted periodic JobScheduler job. schedule registers
 * the job only if it is not already pending, and each run logs the service's health and sends it a
 * "keep" command when it is enabled.
 */
package ru.elteren.messenger;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Периодически будит BeaconService, если он включён.
 */
public class KeepAliveJob extends JobService {

    /**
     * A fixed id, so schedule can recognise a job it registered earlier.
     */
    private static final int ID = 4201;

    /** Раз в 15 минут при наличии сети; задание переживает перезагрузку. */
    static void schedule(Context context) {
        try {
            JobScheduler jobs = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            if (jobs == null) return;
            // Уже назначено — не дублируем.
            for (JobInfo pending : jobs.getAllPendingJobs())
                if (pending.getId() == ID) return;
            // Fifteen minutes is the shortest period JobScheduler allows for periodic jobs.
            int result = jobs.schedule(new JobInfo.Builder(ID,
                    new ComponentName(context, KeepAliveJob.class))
                    .setPeriodic(15 * 60_000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build());
            // Failures, including scheduler exceptions, are only logged and never reported to the
            // caller.
            DiagLog.init(context);
            DiagLog.add("служба", result == JobScheduler.RESULT_SUCCESS
                    ? "проверка раз в 15 минут назначена" : "проверку назначить не удалось");
        } catch (Exception e) {
            DiagLog.add("служба", "проверка не назначена: " + e);
        }
    }

    /**
     * Returning false tells the scheduler the work finished within this call, so no jobFinished
     * call follows.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        DiagLog.init(this);
        // Выключенную службу не будим.
        if (BeaconService.enabled(this)) {
            DiagLog.add("служба", "плановая проверка: " + BeaconService.health(this));
            BeaconService.send(this, "keep");
        }
        // Работа передана службе, джоб завершён.
        return false;
    }

    /**
     * Nothing is still running when this is called, and false asks the scheduler not to retry the
     * stopped run.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
