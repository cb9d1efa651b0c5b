/*
 * Writes timestamped lines to logcat in every case. Once init has given it a file, it also appends
 * them to diag.log.
 */
package ru.elteren.messenger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Журнал диагностики: diag.log в папке файлов приложения и android.util.Log. */
final class DiagLog {
    private static volatile File file;

    private DiagLog() {}

    static void init(Context ctx) {
        file = new File(ctx.getFilesDir(), "diag.log");
    }

    static void add(String topic, String text) {
        // A new SimpleDateFormat is made on each call, since that class is not thread-safe.
        String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())
                + " [" + topic + "] " + text;
        Log.i("Radar", line);
        File f = file;
        // До init строки идут только в Log.
        if (f == null) return;
        // The lock keeps lines from this process's threads whole, and write errors are swallowed
        // so logging never fails the caller.
        synchronized (DiagLog.class) {
            try {
                FileOutputStream out = new FileOutputStream(f, true);
                try { out.write((line + "\n").getBytes("UTF-8")); } finally { out.close(); }
            } catch (Exception ignored) {}
        }
    }
}
