/*
 * Handles the result broadcast of a PackageInstaller session. When the system needs user
 * confirmation, it records that need in AutoUpdate and in prefs. If the broadcast carries
 * user=true or MainActivity is visible, it opens the confirmation screen directly; otherwise it
 * posts a notification that opens it. Success clears the recorded need, and any other status is
 * logged and its message passed to AutoUpdate.hintBlocked.
 */
package ru.elteren.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

/** Результат установки через PackageInstaller. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        DiagLog.init(ctx);
        // Defaulting to STATUS_FAILURE sends a broadcast without a status into the failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Система требует подтверждения установки пользователем.
            AutoUpdate.needUser = true;
            // The code of the ready update is stored as the marker, or 0 when upd_ready_code is
            // unset.
            BeaconService.prefs(ctx).edit().putLong("upd_need_user",
                    BeaconService.prefs(ctx).getLong("upd_ready_code", 0)).apply();
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) return;
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DiagLog.add("обновление", "Android просит подтвердить установку (один раз)");
            // Вызвано нажатием или приложение на экране — покажем окно. Иначе — уведомление.
            if (intent.getBooleanExtra("user", false) || MainActivity.visible) {
                // If starting the activity throws, control falls through to the notification path
                // below.
                try { ctx.startActivity(confirm); return; } catch (Exception ignored) {}
            }
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26, and creating the same channel id again just updates
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(new NotificationChannel("upd", "Обновления", NotificationManager.IMPORTANCE_DEFAULT));
            // With a fixed request code and FLAG_UPDATE_CURRENT, a later confirmation replaces the
            // extras of the earlier pending intent instead of creating a second one.
            PendingIntent pi = PendingIntent.getActivity(ctx, 71, confirm,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, "upd") : new Notification.Builder(ctx))
                    .setSmallIcon(BeaconService.antenna(ctx))
                    .setContentTitle("Обновление «Радара» готово")
                    .setContentText("Нажмите, чтобы установить. Дальше обновления будут ставиться сами")
                    .setContentIntent(pi).setAutoCancel(true).build();
            // The fixed id 72 makes a repeated prompt replace the earlier notification.
            nm.notify(72, n);
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            AutoUpdate.needUser = false;
            // Removing the marker undoes the putLong from the pending branch.
            BeaconService.prefs(ctx).edit().remove("upd_need_user").apply();
            DiagLog.add("обновление", "APK установлен");
        } else {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // The message extra may be absent, in which case the log shows "null".
            DiagLog.add("обновление", "установка не удалась: " + status + " " + msg);
            AutoUpdate.hintBlocked(ctx, msg);
        }
    }
}
