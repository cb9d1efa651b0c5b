/*
 * Downloads a release archive over HTTP or HTTPS into a local file, resuming from the bytes
 * already on disk with a Range request until the file reaches exactly the expected size. release
 * visits the hosts round-robin and calls fetch once per turn; fetch reads the current file length,
 * sends one GET, checks the status and headers, and appends the body. The file on disk is the only
 * state carried between attempts, so a partial download from one host is continued by the next. A
 * NoSuch failure drops a host for good, while other errors count toward a retry limit that resets
 * whenever the file grew.
 */
package ru.elteren.messenger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Тянет tar релиза по обычному HTTP с диапазонами.
 *
 * Скачивание докачивается по Range до точно заданного размера.
 */
final class HttpFetch {

    static final String BACKUP = "backup.example";

    /** Итог fetch: файл готов / скачивание остановлено. */
    private static final int DONE = 1, STOPPED = 2;

    interface Progress {
        /** false — остановить скачивание. */
        boolean step(long got, long total);
    }

    private HttpFetch() {}

    /**
     * Returns true only when the file holds exactly size bytes. It returns false on bad arguments,
     * cancellation, interruption, when every host lacks the release, or after too many attempts
     * without growth. ver must be "rel" followed by 40 lowercase hex digits because it goes into
     * the request path.
     */
    static boolean release(String[] hosts, String ver, File tar, long size,
                           Progress progress) {
        if (hosts.length == 0 || !ver.matches("rel[0-9a-f]{40}") || size <= 0) return false;
        HashSet<String> known = new HashSet<>(Arrays.asList(hosts));
        HashSet<String> down = new HashSet<>();
        /* Хосты обходятся по кругу; счётчик неудач сбрасывается, если
         * файл на диске подрос. */
        int attempts = 0, pass = 0;
        // The limit is twice the host count, with a floor of four. For three hosts that allows six
        // consecutive failed attempts that added no bytes.
        while (attempts < Math.max(4, hosts.length * 2)) {
            String host = hosts[pass % hosts.length];
            pass++;
            // known removes duplicate hosts, so a repeated entry cannot keep the loop alive once
            // every distinct host is marked down.
            if (down.size() >= known.size()) break;   // все хосты отпали
            // A skipped host costs no attempt and no sleep, and the check above ends the loop once
            // all hosts are down.
            if (down.contains(host)) continue;        // у хоста нет этого выпуска
            long before = tar.isFile() ? tar.length() : 0;
            try {
                int r = fetch(host, ver, tar, size, progress);
                if (r == DONE) return true;
                if (r == STOPPED) return false;       // отмена, ждать незачем
            } catch (NoSuch e) {
                down.add(host);
                DiagLog.add("обновление",
                        "HTTP " + host + ": не отдаёт этот выпуск (" + e.getMessage() + ")");
                continue;
            } catch (Exception e) {
                long got = tar.isFile() ? tar.length() : 0;
                DiagLog.add("обновление", "HTTP " + host + ": " + e + " (на диске " + (got / 1024) + " из " + (size / 1024) + " КБ)");
                // Growth on disk resets the counter, so a slow but advancing transfer keeps
                // retrying.
                attempts = got > before ? 0 : attempts + 1;
            }
            // Progress is also reported after a failed try, so the caller can cancel between
            // retries.
            if (!progress.step(tar.isFile() ? tar.length() : 0, size)) return false;
            // The sleep is 1.5 s with no failures and 4.5 s after two, with a cap of 20 s that
            // needs at least 13 failures.
            try {
                // Пауза растёт с числом неудач подряд.
                Thread.sleep(Math.min(20000, 1500L * (attempts + 1)));
            } catch (InterruptedException e) {
                // Interruption is treated like cancellation.
                return false;
            }
        }
        return false;
    }

    /**
     * Makes one request and returns DONE or STOPPED; any other outcome is thrown, as NoSuch when
     * the host lacks this release.
     */
    private static int fetch(String host, String ver, File tar, long size,
                             Progress progress) throws Exception {
        long have = tar.isFile() ? tar.length() : 0;
        // A file longer than expected cannot be a prefix of the release, so it is discarded and
        // the download starts from zero.
        if (have > size) { tar.delete(); have = 0; }
        if (have == size) return DONE;

        // A host with a colon, such as "mirror:8080", uses plain HTTP on that port; a host without
        // one uses TLS on 443.
        int colon = host.lastIndexOf(':');
        boolean tls = colon < 0;
        String name = tls ? host : host.substring(0, colon);
        int port = tls ? 443 : Integer.parseInt(host.substring(colon + 1));

        Socket socket = new Socket();
        Socket http = null;
        try {
            // The address comes from RelayClient.ipFromName rather than the socket's own lookup,
            // but name is still given to the TLS layer and checked against the certificate below.
            socket.connect(new InetSocketAddress(RelayClient.ipFromName(name), port), 12000);
            if (tls) {
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, name, port, true);
                http = ssl;
                ssl.setSoTimeout(30000);
                ssl.startHandshake();
                // The handshake does not match the certificate to the host, so the default HTTPS
                // hostname verifier does that here.
                if (!HttpsURLConnection.getDefaultHostnameVerifier()
                        .verify(name, ssl.getSession()))
                    throw new IOException("чужой сертификат");
            } else {
                // Хост с явным портом — обычный HTTP без TLS.
                socket.setSoTimeout(30000);
                http = socket;
            }

            OutputStream out = http.getOutputStream();
            // With have at 0 the header reads "bytes=0-", and the server may answer with 206 or
            // 200.
            out.write(("GET /rel/" + ver + " HTTP/1.1\r\n"
                    + "Host: " + name + "\r\n"
                    + "Range: bytes=" + have + "-\r\n"
                    /* Без сжатия: байты должны прийти как есть. */
                    + "Accept-Encoding: identity\r\n"
                    + "User-Agent: Radar\r\n"
                    + "Connection: close\r\n\r\n").getBytes("US-ASCII"));
            out.flush();

            InputStream in = new BufferedInputStream(http.getInputStream(), 65536);
            String[] status = line(in).split(" ");
            // Takes 206 from "HTTP/1.1 206 Partial Content". A status line without a space gives
            // 0, which then fails the 206 check.
            int code = status.length > 1 ? Integer.parseInt(status[1]) : 0;
            String h; long at = -1; boolean chunked = false;
            // Headers end at an empty line, and lowercasing makes the name match case-insensitive.
            // at stays -1 when there is no Content-Range.
            while (!(h = line(in)).isEmpty()) {
                h = h.toLowerCase();
                if (h.startsWith("content-range:")) {
                    Matcher m = Pattern.compile("bytes\\s+(\\d+)-").matcher(h);
                    if (m.find()) at = Long.parseLong(m.group(1));
                } else if (h.startsWith("transfer-encoding:") && h.contains("chunked"))
                    chunked = true;
            }
            /* 4xx, кроме 408, 416 и 429, — у хоста нет этого выпуска. */
            if (code >= 400 && code < 500 && code != 416 && code != 408 && code != 429)
                throw new NoSuch("ответ " + code);
            /* Разбор chunked не реализован. */
            if (chunked) throw new IOException("сервер отдаёт кусками — не поддерживается");
            // A 200 means the server ignored Range, so the body is written from the start of the
            // file and at is not checked.
            if (code == 200) have = 0;                 // сервер отдал файл целиком
            else if (code != 206 || at != have)
                throw new IOException("ответ " + code
                        + (code == 206 ? ", не с того места" : ""));

            // Mode "rw" creates the file if it does not exist.
            RandomAccessFile file = new RandomAccessFile(tar, "rw");
            try {
                // After a 200 this truncates to zero, so stale bytes from an earlier attempt
                // cannot remain.
                file.setLength(have);                  // обрезаем всё после места докачки
                file.seek(have);
                byte[] buf = new byte[65536];
                long lastStep = System.currentTimeMillis();
                while (have < size) {
                    // Reads never exceed the remaining size, so any extra bytes from the server
                    // are not written.
                    int n = in.read(buf, 0, (int) Math.min(buf.length, size - have));
                    if (n <= 0) break;
                    file.write(buf, 0, n);
                    have += n;
                    // Progress is reported at most about every 400 ms. A false answer stops the
                    // download and keeps the partial file for a later resume.
                    if (System.currentTimeMillis() - lastStep > 400) {
                        lastStep = System.currentTimeMillis();
                        if (!progress.step(have, size)) return STOPPED;
                    }
                }
            } finally { file.close(); }
            // If the stream ends early, the partial file stays on disk and the next attempt
            // resumes from its length.
            if (have != size) throw new IOException("обрыв");
            progress.step(have, size);
            return DONE;
        } finally {
            // The TLS socket was created with autoClose true, so closing it closes the raw socket
            // as well. The second close covers failures that happen before any wrapping.
            if (http != null) try { http.close(); } catch (Exception ignored) {}
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /** Хост не отдаёт этот выпуск. */
    private static final class NoSuch extends IOException {
        /**
         * Extends IOException so fetch can throw it alongside other I/O errors; release catches it
         * first to mark the host down.
         */
        NoSuch(String why) { super(why); }
    }

    /**
     * Reads one header line byte by byte, dropping CR and stopping at LF, and maps each byte
     * directly to a char. End of stream before LF is an error, and so is a line over 8192 chars.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new IOException("нет ответа");
            if (c != '\r') sb.append((char) c);
            if (sb.length() > 8192) throw new IOException("слишком длинный заголовок");
        }
        return sb.toString();
    }
}
