/*
 * Takes a release description pushed by the relay and checks its signature, platform and version
 * on the caller's thread. It then downloads, hashes and installs the release on a background
 * thread. The version code being installed is written to shared preferences before the installer
 * session is committed, and the installer's result comes back as a broadcast to UpdateReceiver.
 * hintBlocked is the separate path that tells the user when installing was not allowed.
 */
package ru.elteren.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Самообновление: проверенный выпуск скачивается и ставится через PackageInstaller. */
final class AutoUpdate {
    /**
     * UpdateReceiver sets this while the installer waits for the user to confirm and clears it on
     * success, as AppTest checks.
     */
    static volatile boolean needUser;

    private AutoUpdate() {}

    /**
     * Each rejection only logs and returns, so nothing is downloaded unless the signature, kind
     * and version all pass.
     */
    static void offer(final Context ctx, final JSONObject release, final String[] hosts) {
        DiagLog.init(ctx);
        if (!Release.verify(release)) {
            DiagLog.add("обновление", "выпуск отклонён: подпись не сходится");
            return;
        }
        if (!"apk".equals(release.optString("kind"))) {
            DiagLog.add("обновление", "выпуск не для Android: " + release.optString("kind"));
            return;
        }
        long have;
        try {
            have = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            DiagLog.add("обновление", "не узнать свою версию: " + e);
            return;
        }
        final long code = release.optLong("code");
        // Only strictly newer builds pass: with version 5 installed, a release with code 5 is
        // dropped.
        if (code <= have) {
            DiagLog.add("обновление", "версия " + code + " не новее установленной " + have);
            return;
        }
        // Download and install run on their own thread, and any exception there is only logged.
        new Thread(new Runnable() {
            public void run() {
                try { install(ctx, release, code, hosts); }
                catch (Exception e) { DiagLog.add("обновление", "не установлено: " + e); }
            }
        }, "update").start();
    }

    private static void install(Context ctx, JSONObject r, long code, String[] hosts) throws Exception {
        String id = r.optString("id");
        File apk = new File(ctx.getCacheDir(), id + ".apk");
        DiagLog.add("обновление", "скачиваю версию " + code);
        // The progress callback always answers true, so the download is never cancelled from here.
        if (!HttpFetch.release(hosts, id, apk, r.optLong("size"), new HttpFetch.Progress() {
            public boolean step(long got, long total) { return true; }
        })) {
            DiagLog.add("обновление", "выпуск не скачался");
            return;
        }
        // The whole file is hashed in 64 KiB reads and compared as hex, case ignored, against the
        // release's sha256. On a mismatch the file is deleted so that a later offer cannot resume
        // from the bad bytes.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[65536];
        InputStream in = new FileInputStream(apk);
        try {
            int n;
            while ((n = in.read(buf)) > 0) sha.update(buf, 0, n);
        } finally { in.close(); }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest()) hex.append(String.format("%02x", b));
        if (!hex.toString().equalsIgnoreCase(r.optString("sha256"))) {
            apk.delete();
            DiagLog.add("обновление", "контрольная сумма не сходится — файл удалён");
            return;
        }
        // This is saved before the commit so UpdateReceiver knows which version a result refers
        // to; AppTest shows the receiver copying it to upd_need_user when the user must confirm.
        BeaconService.prefs(ctx).edit().putLong("upd_ready_code", code).apply();
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        int sid = installer.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        PackageInstaller.Session session = installer.openSession(sid);
        try {
            // The declared length is the file's size, and fsync puts the bytes on disk before the
            // commit.
            OutputStream out = session.openWrite("update.apk", 0, apk.length());
            in = new FileInputStream(apk);
            try {
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                session.fsync(out);
            } finally { in.close(); out.close(); }
            // Установщик дописывает итог в intent — PendingIntent должен быть изменяемым.
            PendingIntent done = PendingIntent.getBroadcast(ctx, sid, new Intent(ctx, UpdateReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            // The outcome arrives later through the broadcast. Using the session id as the request
            // code keeps the PendingIntents of different sessions apart.
            session.commit(done.getIntentSender());
            DiagLog.add("обновление", "версия " + code + " передана установщику");
        } finally { session.close(); }
    }

    /** Уведомление, что обновление не встало; нажатие открывает разрешение ставить приложения. */
    static void hintBlocked(Context ctx, String msg) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel("upd", "Обновления", NotificationManager.IMPORTANCE_DEFAULT));
        // From Android 8 this opens the per-app permission to install unknown apps; older versions
        // only have the general security settings.
        Intent open = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.getPackageName()))
                : new Intent(Settings.ACTION_SECURITY_SETTINGS);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(ctx, 73, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, "upd") : new Notification.Builder(ctx))
                .setSmallIcon(BeaconService.antenna(ctx))
                .setContentTitle("Обновление «Радара» не установлено")
                .setContentText((msg != null ? msg + ". " : "") + "Разрешите приложению ставить обновления")
                .setContentIntent(pi).setAutoCancel(true).build();
        // Posting with the same id replaces an earlier hint instead of adding a second one.
        nm.notify(73, n);
    }
}
