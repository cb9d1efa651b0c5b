/*
 * Robolectric tests of the app's Android wiring. Starting MainActivity schedules the keep-alive
 * job and starts the service. KeepAliveJob wakes the service only while it is enabled.
 * UpdateReceiver reacts to each PackageInstaller status. prefs is the same store the app uses, and
 * down destroys any service a test started so its static client does not leak into the next test.
 */
package ru.elteren.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = BeaconService.prefs(app);
    private ServiceController<BeaconService> service;

    @After
    public void down() {
        if (service != null) service.destroy();
    }

    @Test
    public void startSchedulesTheJobStartsTheServiceAndShowsItsHealth() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Exactly one job is pending after the activity's onCreate.
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the start request, so the test builds the service from that
        // intent itself.
        service = Robolectric.buildService(BeaconService.class, start).create().startCommand(0, 1);
        // No relay address is saved, so the client reports that error. The text can reach health
        // only through the "down" state's error, and the loop waits up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !BeaconService.health(app).contains("нет адреса релея"); i++) Thread.sleep(50);
        // Pausing and resuming rereads health, since the text is set only in onResume.
        main.pause().resume();
        TextView shown = (TextView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown.getText().toString(), shown.getText().toString().contains("нет адреса релея"));
    }

    @Test
    public void keepAliveIsScheduledOnceAndWakesOnlyAnEnabledService() {
        KeepAliveJob.schedule(app);
        KeepAliveJob.schedule(app);
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        // Scheduling twice still leaves one job, under the fixed id 4201.
        assertEquals(4201, jobs.get(0).getId());
        assertTrue(jobs.get(0).isPeriodic() && jobs.get(0).isPersisted());
        KeepAliveJob job = Robolectric.buildService(KeepAliveJob.class).create().get();
        // onStartJob returns false, telling the scheduler the job needs no more time.
        assertFalse(job.onStartJob(null));
        Intent woke = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), woke.getComponent().getClassName());
        assertEquals("keep", woke.getAction());
        // With enabled false, the job starts nothing.
        prefs.edit().putBoolean("enabled", false).apply();
        job.onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void installResultAsksTheUserThenClearsOrHints() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Acts as if an install of version 7 had been committed.
        prefs.edit().putLong("upd_ready_code", 7).apply();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent pending = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        // In the background the result is a notification with id 72 and the saved need-user code,
        // but no activity start.
        MainActivity.visible = false;
        new UpdateReceiver().onReceive(app, pending);
        assertNotNull(shadowOf(nm).getNotification(72));
        assertEquals(7, prefs.getLong("upd_need_user", 0));
        assertTrue(AutoUpdate.needUser);
        assertNull(shadowOf(app).getNextStartedActivity());

        // In the foreground, the confirm intent itself is started.
        MainActivity.visible = true;
        new UpdateReceiver().onReceive(app, pending);
        MainActivity.visible = false;
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        // Success clears both the flag and the saved code.
        new UpdateReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertFalse(AutoUpdate.needUser);
        assertFalse(prefs.contains("upd_need_user"));

        // A blocked install shows the AutoUpdate.hintBlocked notification under id 73.
        new UpdateReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_BLOCKED)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "установка запрещена"));
        assertNotNull(shadowOf(nm).getNotification(73));
    }
}
