/*
 * Runs as a foreground service that owns the process's single relay connection and a loopback
 * MeshNode. It turns the relay's events into saved account data, a connection state and update
 * offers. onStartCommand builds the RelayClient once from the saved settings. onEvent stores the
 * uid and secret the relay hands out, so the next start signs in with them. health turns the
 * latest link state into the status line that MainActivity shows.
 */
package ru.elteren.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Служба связи: держит один RelayClient и хранит аккаунт, который выдал релей. */
public class BeaconService extends Service implements RelayClient.Listener {
    /**
     * The client is static so MainActivity, the tests and onEvent all reach the same one; it is
     * created and cleared only under the BeaconService class lock.
     */
    static volatile RelayClient client;
    /**
     * These hold the last link state and error reported by the client; a welcome event also sets
     * "up" directly.
     */
    private static volatile String state = "", stateError = "";
    private MeshNode mesh;

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("radar", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context ctx) {
        // A missing setting counts as enabled.
        return prefs(ctx).getBoolean("enabled", true);
    }

    static int antenna(Context ctx) {
        return R.drawable.antenna;
    }

    static void send(Context ctx, String action) {
        Intent i = new Intent(ctx, BeaconService.class).setAction(action);
        // From Android 8 a start like this must be a foreground start, and onStartCommand meets
        // that by calling startForeground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    /** Одна строка о состоянии связи. */
    static String health(Context ctx) {
        // The client is read once so a concurrent onDestroy cannot null it between the check and
        // its use.
        RelayClient c = client;
        if (c == null) return "служба не запущена";
        if ("up".equals(state)) {
            String via = c.via();
            return "на связи" + (via.isEmpty() ? "" : " через " + via) + " с "
                    + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(c.connectedAt()));
        }
        if ("connecting".equals(state)) return "подключаюсь к релею";
        if ("down".equals(state)) return "нет связи: " + stateError;
        // Any other state ends here, such as "lost" after the relay drops the link.
        return "связь потеряна, пробую снова";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DiagLog.init(this);
        try { mesh = new MeshNode(); } catch (Exception e) { DiagLog.add("служба", "свой узел не запущен: " + e); }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel("beacon", "Связь", NotificationManager.IMPORTANCE_LOW));
        Notification n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "beacon") : new Notification.Builder(this))
                .setSmallIcon(antenna(this)).setContentTitle("Радар")
                .setContentText("держу связь с релеем").setOngoing(true).build();
        // From Android 10 on, the data-sync foreground type is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(1, n);
        // Repeated starts, such as each KeepAliveJob wake-up, only refresh the notification,
        // because the client is built once. On a fresh install the uid and secret are empty, which
        // makes the relay create an account that welcome then saves.
        synchronized (BeaconService.class) {
            if (client == null) {
                SharedPreferences p = prefs(this);
                RelayClient c = new RelayClient(this);
                c.setPendingFile(new File(getFilesDir(), "pending.json"));
                client = c;
                c.connect(p.getString("relay", ""), p.getInt("port", 443), p.getString("nick", ""),
                        p.getString("room", ""), p.getBoolean("wss", true), p.getString("uid", ""),
                        p.getString("secret", ""), p.getString("pub", ""));
            }
        }
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing client under the lock lets the next start build a fresh one.
        synchronized (BeaconService.class) {
            if (client != null) client.close();
            client = null;
            state = "";
        }
        if (mesh != null) mesh.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onEvent(JSONObject ev) {
        String type = ev.optString("type");
        if ("welcome".equals(type) || "rekey_ok".equals(type)) {
            // Новый аккаунт и новый ключ сохраняем: следующий старт войдёт с ними.
            SharedPreferences.Editor e = prefs(this).edit();
            // Empty fields are skipped, so an event that lacks them keeps the stored account.
            if (!ev.optString("uid").isEmpty()) e.putString("uid", ev.optString("uid"));
            if (!ev.optString("secret").isEmpty()) e.putString("secret", ev.optString("secret"));
            e.apply();
        }
        if ("link".equals(type)) {
            state = ev.optString("state");
            stateError = ev.optString("error");
        } else if ("welcome".equals(type)) {
            state = "up";
        } else if ("release".equals(type)) {
            RelayClient c = client;
            String via = c != null ? c.via() : "";
            AutoUpdate.offer(this, Release.pub(ev), via.isEmpty()
                    ? new String[]{HttpFetch.BACKUP} : new String[]{via, HttpFetch.BACKUP});
        }
    }

    @Override
    public void onFileReady(String id, String name, String kind, String mime, File encFile, String fromNick, long size) {
        // Ready files are only logged here; RelayJobsTest looks for this line in diag.log.
        DiagLog.add("файлы", "готов " + name + " (" + kind + ", " + size + " байт) от " + fromNick);
    }
}
