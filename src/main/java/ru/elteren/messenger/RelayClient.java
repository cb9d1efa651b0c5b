/*
 * Keeps one messenger session open to one of several relay endpoints, exchanging newline-delimited
 * JSON either inside WebSocket frames over TLS or as raw bytes on a plain TCP socket. connect
 * stores its arguments and starts a worker thread; loop picks a batch of endpoints, openRace dials
 * them in parallel, the session authenticates with auth_req or hello, and readLoop splits incoming
 * data into lines for handle, which updates session state and passes events to the Listener. All
 * writes go through sendJson under sendLock, and outgoing messages stay in a pending list saved to
 * a file until the server echoes them back. File uploads are cut into chunks, run at most two at a
 * time and resume from the chunk index the server reports. Shunned endpoints, a static penalty on
 * the primary endpoint and escalating waits decide which addresses each round tries.
 */
package ru.elteren.messenger;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelayClient {
    /**
     * Upper limit for sendFileStream: 2 * 1024^3 = 2147483648 bytes.
     */
    static final long MAX_BIG = 2L * 1024 * 1024 * 1024;
    /**
     * In-memory limit for sendFile: 20 * 1024 * 1024 = 20971520 bytes.
     */
    private static final int MAX_FILE = 20 * 1024 * 1024;
    /**
     * Raw bytes per file_chunk before Base64; 24576 is divisible by 3, so each full chunk encodes
     * to exactly 32768 characters with no padding.
     */
    static final int CHUNK_RAW = 24 * 1024;
    private final SecureRandom random = new SecureRandom();

    /**
     * Shared by all instances; while the current time is before it, loop drops the primary
     * endpoint from the batch when there are alternatives, and openRace gives no grace period.
     */
    private static volatile long primaryPenaltyUntil = 0;
    /**
     * How long refuse keeps a node out of batches: 120000 ms.
     */
    private static final long SHUN_MS = 2 * 60 * 1000;
    /**
     * Maximum number of endpoints dialed in parallel in one round.
     */
    private static final int RACE = 4;
    /**
     * Times of early drops of the primary endpoint, shared by all instances and guarded by its own
     * monitor.
     */
    private static final ArrayList<Long> primaryDrops = new ArrayList<>();
    /**
     * Waits used when every endpoint is shunned: 5 s, then 20 s, then 60 s for every later round;
     * refusedRounds indexes it and is reset by a welcome or by an account change.
     */
    private static final long[] REFUSED_WAIT =
            {5_000, 20_000, 60_000};
    private int refusedRounds = 0;
    /**
     * Counts failed rounds since the last successful dial; from 3 on, loop also dials the local
     * mesh node on loopback.
     */
    private volatile int cloudFails = 0;

    // Asks each endpoint in turn to recover the account; returns the first answer or the last failure.
    static JSONObject recover(String uid, String rch, String[] endpoints) {
        // The answer starts as a failure, so an empty list or unreachable endpoints still yield
        // recover_fail with an error text.
        JSONObject res = new JSONObject();
        try {
            res.put("type", "recover_fail");
            res.put("error", "нет связи с сервером");
        } catch (Exception ignored) {}
        // Once a server has sent a real recover_fail, later connection errors do not overwrite
        // that answer's error field.
        boolean failed = false;
        for (String ep : endpoints) {
            String host = ep.trim();
            if (host.isEmpty()) continue;
            boolean wss = true;
            int port = 443;
            int colon = host.lastIndexOf(':');
            // A port suffix is split off only when the text has exactly one colon, so a value like
            // "::1" stays whole; "host:8443" gives host "host" and port 8443, and an unparsable
            // port skips the endpoint.
            if (colon > 0 && host.indexOf(':') == colon) {
                try { port = Integer.parseInt(host.substring(colon + 1)); }
                catch (Exception e) { continue; }
                host = host.substring(0, colon);
            }
            if (port != 443 || host.startsWith("127.")) wss = false;
            // This temporary client needs no listener because only this method reads its lines;
            // handle is never called on it.
            RelayClient c = new RelayClient(null);
            try {
                Object[] dialed = c.dial(host, port, wss);
                c.socket = (Socket) dialed[0];
                c.in = (InputStream) dialed[1];
                c.out = (OutputStream) dialed[2];
                // sendJson picks framing from curWss, so it must match the dial; ready stays
                // false, and sendJson still lets "recover" through.
                c.curWss = wss;
                c.lastRx = System.currentTimeMillis();
                JSONObject r = new JSONObject();
                r.put("type", "recover");
                r.put("uid", uid);
                r.put("rch", rch);
                c.sendJson(r);
                // One 25-second deadline per endpoint; read timeouts only loop back to try again
                // until it passes.
                long deadline = System.currentTimeMillis() + 25_000;
                StringBuilder buf = new StringBuilder();
                boolean done = false;
                while (!done && System.currentTimeMillis() < deadline) {
                    byte[] frame;
                    try {
                        frame = wss ? c.readFrame() : c.readRaw();
                    } catch (SocketTimeoutException e) { continue; }
                    // Null means the peer closed or sent a close frame, so this endpoint is
                    // abandoned and the next one is tried.
                    if (frame == null) break;
                    buf.append(new String(frame, "UTF-8"));
                    int nl;
                    // A frame may hold part of a line or several lines, so text is buffered and
                    // only complete newline-terminated lines are parsed.
                    while ((nl = buf.indexOf("\n")) >= 0) {
                        String line = buf.substring(0, nl).trim();
                        buf.delete(0, nl + 1);
                        if (line.isEmpty()) continue;
                        JSONObject o = new JSONObject(line);
                        String type = o.optString("type");
                        if ("recover_ok".equals(type)) return o;
                        // A server's recover_fail replaces the default answer and stops reading
                        // here, but the remaining endpoints are still asked; a later recover_ok
                        // returns at once and a later recover_fail replaces this one.
                        if ("recover_fail".equals(type)) { res = o; failed = true; done = true; break; }
                    }
                }
            } catch (Exception e) {
                if (!failed)
                    try { res.put("error", "нет связи: " + e.getMessage()); } catch (Exception ig) {}
            } finally {
                // Runs for every endpoint, whether it answered, failed or threw.
                c.closeSocket();
            }
        }
        return res;
    }

    /**
     * onEvent receives every parsed server line plus local events (link, error, system, queued,
     * flushed); onFileReady is called once an upload has sent file_end.
     */
    public interface Listener { void onEvent(JSONObject event); void onFileReady(String id, String name, String kind, String mime, File encFile, String fromNick, long size); }

    private final Listener listener;
    /**
     * Serialises all writes so frames from the worker, upload threads and callers never interleave
     * on the stream.
     */
    private final Object sendLock = new Object();
    /**
     * Each entry is {host, port as text}; index 0 is treated as the primary endpoint. Guarded by
     * its own monitor.
     */
    private final List<String[]> endpoints = new ArrayList<>();
    /**
     * Starts true; connect clears it, and close, bans, dup and revoked set it to end the loop.
     */
    private volatile boolean stopped = true;
    public volatile String nick = "";
    private volatile String room = "";
    public volatile String uid = "", secret = "";
    private String pub = "";
    private volatile String viaHost = "";
    /**
     * seenTs holds the highest server ts seen per room; partTs holds the file_begin ts of each
     * file id whose file_end has not arrived. Both feed the since value in sendHello.
     */
    private final Map<String, Long> seenTs = new HashMap<>();
    private final Map<String, Long> partTs = new HashMap<>();
    private volatile long connectedAt = 0;
    private volatile boolean viaPrimary = false;
    /**
     * Uid of the account in use: set when connect got both uid and secret, or by a registration
     * welcome; empty disables the account checks in handle.
     */
    private volatile String ownUid = "";

    public RelayClient(Listener listener) { this.listener = listener; }
    long connectedAt() { return connectedAt; }
    /**
     * Loopback and raw TCP sessions report an empty host.
     */
    String via() { return curWss ? viaHost : ""; }

    /**
     * Endpoint key to the time until which loop skips that endpoint.
     */
    private final Map<String, Long> shunned = new HashMap<>();
    /**
     * Key of the endpoint openRace last won; refuse shuns this one.
     */
    private volatile String viaKey = "";

    /**
     * Lowercasing lets case variants share an entry: {"Relay.Host", "443"} gives "relay.host:443".
     */
    private static String key(String[] ep) {
        return ep[0].toLowerCase() + ":" + ep[1];
    }

    private boolean isShunned(String[] ep, long now) {
        synchronized (shunned) {
            Long until = shunned.get(key(ep));
            return until != null && now < until;
        }
    }

    /**
     * Lets loop tell a rejection of the account from a network failure: no drop is noted, no error
     * event is raised and no "next address" text is shown.
     */
    private static final class NodeRefused extends Exception {
        NodeRefused(String msg) { super(msg); }
    }

    // Avoids the current node for a while and aborts the session without touching the stored account.
    private void refuse(String reason, String sysText) throws NodeRefused {
        synchronized (shunned) {
            shunned.put(viaKey, System.currentTimeMillis() + SHUN_MS);
        }
        DiagLog.add("аккаунт", reason + " (" + viaHost + ") — ID и ключ на месте, " +
                "новый аккаунт не завожу, перехожу на другой адрес");
        system(sysText);
        // The exception leaves handle and readLoop and reaches loop, which closes the socket and
        // starts a new round that skips this node for SHUN_MS.
        throw new NodeRefused(reason);
    }
    /**
     * did, dname and hw go into hello only when non-empty.
     */
    private String did = "", dname = "";
    private String hw = "";
    /**
     * Holds connect's arguments as {endpointText, nick, room, wss "1"/"0", uid, secret, pub} for
     * resumeIfTaken; handle updates entries 4 and 5 when a new uid or secret arrives.
     */
    private String[] lastArgs = null;
    private int lastPort = 0;
    /**
     * Set when the server answers dup; resumeIfTaken acts only while it is true.
     */
    private volatile boolean taken = false;
    public void setHw(String v) { hw = v != null ? v : ""; }

    public void setDevice(String id, String name) {
        did = id != null ? id : "";
        dname = name != null ? name : "";
    }
    /**
     * Reconnects with the latest uid and secret recorded in lastArgs, which may differ from the
     * ones first passed to connect.
     */
    public void resumeIfTaken() {
        String[] args; int port;
        synchronized (this) {
            // The arguments are copied under the lock and connect is called outside it; connect
            // takes the same monitor itself.
            if (!taken || lastArgs == null) return;
            args = lastArgs; port = lastPort;
        }
        DiagLog.add("связь", "возвращаю связь: " + args[2]);
        connect(args[0], port, args[1], args[2], "1".equals(args[3]),
                args[4], args[5], args[6]);
    }

    /**
     * ready turns true only on welcome; until then sendJson drops everything but handshake and
     * keepalive types. Once signingReady is true, hello must carry a signature and never the plain
     * secret.
     */
    private volatile boolean ready, signingReady;
    private volatile Socket socket;
    private volatile InputStream in;
    private volatile OutputStream out;
    private volatile boolean wss;
    private volatile boolean curWss;
    /**
     * Rotating index into endpoints from which the next round fills its batch.
     */
    private int current;
    private Thread worker;

    public void setSigningReady(boolean v) { signingReady = v; }

    /**
     * Returns an empty string when there is no secret or signing fails, instead of throwing.
     */
    public String signText(String text) {
        try { return secret.isEmpty() ? "" : Auth.sign(secret, text.getBytes("UTF-8")); }
        catch (Exception e) { return ""; }
    }

    /**
     * Candidate secret from rekey, adopted only when rekey_ok arrives.
     */
    private String newSecret = "";

    /**
     * Does nothing without an account. 18 random bytes give 24 Base64 characters with no padding;
     * the signed text binds uid, the value derived from the new secret and the timestamp, and is
     * signed with the current secret. If the session is not ready, sendJson drops the request and
     * newSecret stays set.
     */
    public void rekey() throws Exception {
        if (uid.isEmpty() || secret.isEmpty()) return;
        byte[] b = new byte[18];
        random.nextBytes(b);
        newSecret = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        String spub = Auth.spubFromSecret(newSecret);
        long ts = System.currentTimeMillis();
        String text = "msgr-rekey-1\n" + uid + "\n" + spub + "\n" + ts;
        JSONObject req = new JSONObject();
        req.put("type", "rekey");
        req.put("spub", spub);
        req.put("ts", ts);
        req.put("sig", Auth.sign(secret, text.getBytes("UTF-8")));
        sendJson(req);
    }

    public synchronized void connect(String endpointText, int port, String nick, String room, boolean wss, String uid, String secret, String pub) {
        // close sets worker to null, so the previous loop thread exits on its worker check even
        // though stopped is cleared again below.
        close();
        taken = false;
        // With both maps empty, the next hello carries no since field.
        synchronized (seenTs) {
            seenTs.clear();
            partTs.clear();
        }
        lastArgs = new String[]{endpointText, nick, room, wss ? "1" : "0", uid, secret, pub};
        lastPort = port;
        this.nick = nick;
        this.room = room;
        this.uid = uid != null ? uid : "";
        this.secret = secret != null ? secret : "";
        // Only a uid with a secret counts as an account.
        String acc = (!this.uid.isEmpty() && !this.secret.isEmpty())
                ? this.uid : "";
        // Switching accounts forgets shunned nodes and the refusal backoff, which concerned the
        // previous account.
        if (!acc.equals(ownUid)) {
            synchronized (shunned) { shunned.clear(); }
            refusedRounds = 0;
        }
        ownUid = acc;
        this.pub = pub != null ? pub : "";
        this.wss = wss;
        synchronized (endpoints) {
            endpoints.clear();
            current = 0;
            // Commas and whitespace both separate entries: "a:1, b c:2" gives three endpoints, and
            // b gets the default port.
            for (String value : endpointText.replace(",", " ").trim().split("\\s+")) addEndpoint(value, port);
        }
        stopped = false;
        // The thread passes itself to loop so loop can notice when a newer connect or close has
        // replaced it.
        worker = new Thread(new Runnable() { public void run() { loop(Thread.currentThread()); } }, "relay");
        worker.start();
    }

    private void addEndpoint(String value, int port) {
        if (value == null) return;
        String host = value.trim();
        if (host.isEmpty()) return;
        int parsedPort = port;
        if (host.contains("://")) {
            String low = host.toLowerCase();
            parsedPort = low.startsWith("https://") ? 443 : port;
            host = host.substring(host.indexOf("://") + 3);
        }
        int slash = host.indexOf('/');
        if (slash >= 0) host = host.substring(0, slash);
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            try {
                parsedPort = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            } catch (Exception ignore) { return; }
        }
        for (String[] ep : endpoints) if (ep[0].equalsIgnoreCase(host) && ep[1].equals(String.valueOf(parsedPort))) return;
        endpoints.add(new String[]{host, String.valueOf(parsedPort)});
    }

    /**
     * Adds URLs only in WebSocket mode; always returns the current host list, without ports.
     */
    public JSONArray addTunnels(JSONArray urls) {
        JSONArray result = new JSONArray();
        synchronized (endpoints) {
            if (wss && urls != null) for (int i = 0; i < urls.length(); i++) addEndpoint(urls.optString(i), 443);
            for (String[] ep : endpoints) result.put(ep[0]);
        }
        return result;
    }

    private void loop(Thread thisWorker) {
        // A newer connect or close replaces worker, so an old loop stops here even if stopped was
        // cleared again.
        while (!stopped && worker == thisWorker) {
            boolean tried = false;
            List<String[]> batch = new ArrayList<>();
            synchronized (endpoints) {
                // With no endpoints the thread ends for good; only another connect starts a new
                // one.
                if (endpoints.isEmpty()) { link("down", "нет адреса релея"); return; }
                long now = System.currentTimeMillis();
                // The primary goes first unless refuse shunned it.
                if (!isShunned(endpoints.get(0), now))
                    batch.add(endpoints.get(0));
                // During the primary penalty the primary is removed when alternatives exist; a
                // single endpoint is still used.
                if (now < primaryPenaltyUntil && endpoints.size() > 1)
                    batch.clear();
                MeshNode mn = MeshNode.current;
                // After three failed rounds the local mesh node joins the batch ahead of the
                // rotation.
                if (cloudFails >= 3 && mn != null && mn.port > 0) {
                    String[] local = {"127.0.0.1", String.valueOf(mn.port)};
                    if (!isShunned(local, now)) batch.add(local);
                }
                // Fills the batch up to min(RACE, size) starting at current, skipping entries
                // already in it and shunned ones: with 6 endpoints, current 2 and the primary
                // allowed, the batch is ep0, ep2, ep3, ep4. A local entry also counts toward the
                // limit.
                for (int i = 0; batch.size() < Math.min(RACE, endpoints.size())
                        && i < endpoints.size(); i++) {
                    String[] ep = endpoints.get((current + i) % endpoints.size());
                    if (!batch.contains(ep) && !isShunned(ep, now))
                        batch.add(ep);
                }
            }
            // Every candidate is shunned: shunning is cleared and the next round waits, longer
            // each time.
            if (batch.isEmpty()) {
                synchronized (shunned) { shunned.clear(); }
                // First round 5 s, second 20 s, third and later 60 s, until a welcome resets
                // refusedRounds.
                long wait = REFUSED_WAIT[Math.min(
                        refusedRounds++, REFUSED_WAIT.length - 1)];
                DiagLog.add("аккаунт", "ни один адрес не признал аккаунт — через "
                        + (wait / 1000) + " с пробую снова, ID и ключ на месте");
                link("lost", null);
                try { Thread.sleep(wait); } catch (InterruptedException e) { return; }
                continue;
            }
            link("connecting", null);
            boolean refused = false;
            try {
                openRace(batch);
                // A successful dial resets the count, so the local node drops out of the next
                // batches.
                cloudFails = 0;
                // With an account the server is asked for a nonce and hello is sent from handle on
                // auth_nonce; without one, a registering hello goes out at once.
                if (!uid.isEmpty() && !secret.isEmpty()) {
                    JSONObject auth = new JSONObject();
                    auth.put("type", "auth_req");
                    auth.put("uid", uid);
                    sendJson(auth);
                } else sendHello("", false);
                // Returns on end of stream or a close frame; throws on silence, I/O errors or a
                // refusal.
                readLoop();
            } catch (NodeRefused n) {
                if (stopped || worker != thisWorker) return;
                refused = true;
            } catch (Exception e) {
                DiagLog.add("связь", "обрыв " + room + " через " + viaHost + ": " + e);
                if (stopped || worker != thisWorker) return;
                // Only counts when the session was on the primary and dropped soon after
                // connecting.
                notePrimaryDrop();
                error(e.getMessage() != null ? e.getMessage() : "нет связи");
            }
            closeSocket();
            if (stopped || worker != thisWorker) return;
            // The next round starts one endpoint further on; with alternatives the pause is 1 s
            // instead of 3 s.
            synchronized (endpoints) {
                if (endpoints.size() > 1) tried = true;
                current = (current + 1) % Math.max(1, endpoints.size());
            }
            link("lost", null);
            // Incremented after every round that ended, including refusals and server closes.
            cloudFails++;
            if (tried && !refused) system("адрес не отвечает, перехожу на следующий");
            try { Thread.sleep(tried ? 1000 : 3000); } catch (InterruptedException e) { return; }
        }
    }

    // Two quick drops of the primary server within ten minutes put it aside for ten minutes.
    private void notePrimaryDrop() {
        // Only drops within 5 minutes of connecting count. Drops at 0:00 and 0:07 start a penalty
        // until 0:17; drops at 0:00 and 0:12 do not, because the first is pruned as older than 10
        // minutes.
        if (!viaPrimary || connectedAt == 0) return;
        if (System.currentTimeMillis() - connectedAt > 5 * 60 * 1000) return;
        long now = System.currentTimeMillis();
        synchronized (primaryDrops) {
            primaryDrops.add(now);
            while (!primaryDrops.isEmpty()
                    && now - primaryDrops.get(0) > 10 * 60 * 1000)
                primaryDrops.remove(0);
            // A penalty already in force is not extended.
            if (primaryDrops.size() >= 2 && now >= primaryPenaltyUntil) {
                primaryPenaltyUntil = now + 10 * 60 * 1000;
                primaryDrops.clear();
                DiagLog.add("связь", "основной сервер рвётся — " +
                        "10 минут работаю через резервный");
            }
        }
    }

    /**
     * Called with an empty nonce for registration, and from handle on auth_nonce. With a nonce and
     * either signingReady or need_sig it signs the challenge; without a nonce while signingReady
     * it throws rather than send the secret; otherwise it sends the secret itself.
     * IllegalStateException is rethrown so the general catch cannot turn it into sending the
     * secret.
     */
    private void sendHello(String nonce, boolean hadSig) throws Exception {
        // Uses the listener's class name, so this needs a non-null listener.
        DiagLog.add("связь", "вход " + room + " (" + listener.getClass().getSimpleName()
                + ") через " + viaHost);
        JSONObject hello = new JSONObject();
        hello.put("type", "hello");
        hello.put("nick", nick);
        hello.put("room", room);
        if (!uid.isEmpty() && !secret.isEmpty()) {
            hello.put("uid", uid);
            try {
                hello.put("spub", Auth.spubFromSecret(secret));
                if (nonce != null && !nonce.isEmpty() && (signingReady || hadSig))
                    hello.put("sig", Auth.sign(secret, Auth.challenge(uid, nonce)));
                else if (signingReady)
                    throw new IllegalStateException("узел не дал число для подписи — секрет не отправляю");
                else hello.put("secret", secret);
            } catch (IllegalStateException e) {
                throw e;
            } catch (Exception e) {
                if (signingReady)
                    throw new IllegalStateException("не подписать вход: " + e);
                hello.put("secret", secret);
            }
        } else hello.put("register", true);
        if (!pub.isEmpty()) hello.put("pub", pub);
        if (!did.isEmpty()) {
            hello.put("did", did);
            hello.put("dname", dname);
        }
        if (!hw.isEmpty()) hello.put("hw", hw);
        // Advertises support for file_ref, resume and upresume.
        hello.put("caps", new JSONArray().put("file_ref").put("resume").put("upresume"));
        // since is the room's latest seen ts lowered to one less than every unfinished file_begin
        // ts, then 5 s earlier: seen 100000 and an unfinished file at 90000 give 89999 - 5000 =
        // 84999. With nothing seen for the room it stays 0 and no since is sent.
        long since = 0;
        synchronized (seenTs) {
            Long seen = seenTs.get(room);
            since = seen == null ? 0 : seen;
            for (long ts : partTs.values()) since = Math.min(since, ts - 1);
        }
        if (since > 0) hello.put("since", since - 5000);
        sendJson(hello);
    }

    /**
     * Text is trimmed, empty text ignored and longer text cut to 4000 characters. The message
     * enters pending first so it is resent after reconnects; when it cannot be sent, or is still
     * unconfirmed after 4 s, a queued event is raised. The server's echo with the same id removes
     * it through confirm.
     */
    public void sendText(final String id, String text, JSONObject reply, boolean secret) throws Exception {
        String clean = text == null ? "" : text.trim();
        if (clean.isEmpty()) return;
        if (clean.length() > 4000) clean = clean.substring(0, 4000);
        JSONObject msg = new JSONObject();
        msg.put("type", "msg");
        msg.put("id", id);
        msg.put("text", clean);
        if (reply != null) msg.put("reply", reply);
        if (secret) msg.put("secret", true);
        addPending(msg);
        if (ready && out != null) {
            try { sendJson(msg); } catch (Exception e) { markQueued(id); return; }
            Thread watcher = new Thread(new Runnable() {
                public void run() {
                    try { Thread.sleep(4000); } catch (InterruptedException ignore) {}
                    if (hasPending(id)) markQueued(id);
                }
            });
            watcher.setDaemon(true);
            watcher.start();
        } else markQueued(id);
    }

    private File pendingFile;
    /**
     * Replaces the in-memory queue with the JSON array read from the file; a missing or unparsable
     * file leaves the queue empty.
     */
    public void setPendingFile(File f) {
        pendingFile = f;
        synchronized (pending) {
            pending.clear();
            if (f != null && f.isFile()) try {
                byte[] buf = new byte[(int) f.length()];
                java.io.FileInputStream fis = new java.io.FileInputStream(f);
                try {
                    int off = 0;
                    while (off < buf.length) {
                        int n = fis.read(buf, off, buf.length - off);
                        if (n < 0) break;
                        off += n;
                    }
                } finally { fis.close(); }
                JSONArray arr = new JSONArray(new String(buf, "UTF-8"));
                for (int i = 0; i < arr.length(); i++)
                    pending.add(arr.getJSONObject(i));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Rewrites the whole file with every pending item; failures are ignored.
     */
    private void savePending() {
        File f = pendingFile;
        if (f == null) return;
        try {
            JSONArray arr = new JSONArray();
            synchronized (pending) {
                for (JSONObject o : pending) arr.put(o);
            }
            java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
            try {
                fos.write(arr.toString().getBytes("UTF-8"));
            } finally { fos.close(); }
        } catch (Exception ignored) {}
    }

    private final List<JSONObject> pending = new ArrayList<>();
    private void addPending(JSONObject msg) {
        try {
            JSONObject item = new JSONObject();
            item.put("room", room);
            item.put("msg", msg);
            // Beyond 500 items a message is not stored, so it is not resent after a reconnect,
            // though sendText still tries to send it.
            synchronized (pending) { if (pending.size() < 500) pending.add(item); }
            savePending();
        } catch (Exception e) {}
    }

    /**
     * Linear scan by message id across all rooms.
     */
    private boolean hasPending(String id) {
        synchronized (pending) {
            for (JSONObject item : pending) {
                JSONObject m = item.optJSONObject("msg");
                if (m != null && id.equals(m.optString("id"))) return true;
            }
        }
        return false;
    }

    private void markQueued(String id) {
        try { JSONObject e = new JSONObject(); e.put("type", "queued"); e.put("id", id); listener.onEvent(e); } catch (Exception ignore) {}
    }

    /**
     * Called when the server echoes a msg; ids not in pending, such as other users' messages,
     * return without an event.
     */
    private void confirm(String id) {
        JSONObject found = null;
        synchronized (pending) {
            for (JSONObject item : pending) {
                JSONObject m = item.optJSONObject("msg");
                if (m != null && id.equals(m.optString("id"))) { found = item; break; }
            }
            if (found != null) pending.remove(found);
        }
        if (found == null) return;
        savePending();
        try { JSONObject e = new JSONObject(); e.put("type", "flushed"); e.put("id", id); listener.onEvent(e); } catch (Exception ignore) {}
    }

    /**
     * Runs after welcome and resends only the current room's items, stopping at the first failed
     * send; items stay in pending until their echo arrives.
     */
    private void flushPending() {
        List<JSONObject> copy = new ArrayList<>();
        synchronized (pending) {
            for (JSONObject item : pending) if (room != null && room.equals(item.optString("room"))) copy.add(item);
        }
        for (JSONObject item : copy) {
            JSONObject m = item.optJSONObject("msg");
            if (m == null) continue;
            try { sendJson(m); } catch (Exception e) { break; }
        }
    }

    /**
     * Forwards raw JSON only for the listed types and prefixes; any other type is dropped
     * silently, and unparsable payload throws.
     */
    public void request(String payload) throws Exception {
        JSONObject req = new JSONObject(payload);
        String type = req.optString("type");
        if (!"set_avatar".equals(type) && !"avatar_get".equals(type) &&
                !"delete".equals(type) && !"profile_get".equals(type) &&
                !"set_recovery".equals(type) && !"devices_get".equals(type) &&
                !"report".equals(type) && !"reports_get".equals(type) &&
                !"mod_ban".equals(type) && !type.startsWith("story") &&
                !type.startsWith("group_") && !type.startsWith("pool_") &&
                !type.startsWith("game_") && !"stories_get".equals(type) &&
                !"net_map".equals(type)
                && !"feedback".equals(type)
                && !"feedback_list".equals(type)
                && !"feedback_log".equals(type)) return;
        sendJson(req);
    }
    public void ring(boolean video) throws Exception {
        JSONObject ring = new JSONObject();
        ring.put("type", "ring");
        ring.put("video", video);
        sendJson(ring);
    }
    public void requestFile(String id) throws Exception { requestFile(id, 0); }
    public void requestRelease(String tag) throws Exception { requestRelease(tag, 0); }

    /**
     * A positive resume adds "from" so the server starts past what is already held.
     */
    public void requestFile(String id, int resume) throws Exception {
        JSONObject req = new JSONObject();
        req.put("type", "file_get");
        req.put("id", id);
        if (resume > 0) req.put("from", resume);
        sendJson(req);
    }

    public void requestRelease(String tag, int resume) throws Exception {
        JSONObject req = new JSONObject();
        req.put("type", "release_get");
        req.put("id", tag);
        if (resume > 0) req.put("from", resume);
        sendJson(req);
    }

    public void lookup(String uid) throws Exception {
        JSONObject req = new JSONObject();
        req.put("type", "lookup");
        req.put("uid", uid);
        sendJson(req);
    }

    public void sendPeer(String toUid, JSONObject payload) throws Exception {
        JSONObject f = new JSONObject();
        f.put("type", "peer");
        f.put("to", toUid);
        f.put("payload", payload);
        sendJson(f);
    }

    /**
     * Number of uploads in progress; while positive, readLoop tolerates more missed pings,
     * readByte and readFully wait longer, and a loopback session is not recycled.
     */
    private volatile int uploading = 0;

    /**
     * The whole file is in memory; the id is a random UUID as 32 hex characters. Chunk k covers
     * bytes from k*24576 to the smaller of (k+1)*24576 and the length: 50000 bytes give 3 chunks,
     * the last of 848 bytes.
     */
    public void sendFile(byte[] plain, String name, String kind, String mime, String stickerSize, File readyEnc) throws Exception {
        if (plain == null || plain.length == 0) throw new IllegalArgumentException("пустой файл");
        if (plain.length > MAX_FILE) throw new IllegalArgumentException("файл больше 20 МБ");
        final String id = UUID.randomUUID().toString().replace("-", "");
        JSONObject begin = beginMsg(id, name, mime, kind, plain.length, sha256(plain));
        if (stickerSize != null) begin.put("sticker", stickerSize);
        upload(begin, plain.length, new Chunks() {
            public byte[] get(long seq) {
                int start = (int) (seq * CHUNK_RAW);
                return Arrays.copyOfRange(plain, start,
                        Math.min(plain.length, start + CHUNK_RAW));
            }
            public void close() {}
        });
        listener.onFileReady(id, name, kind, mime, readyEnc, nick, plain.length);
    }

    /**
     * Hashes the file in 1 MiB reads first, then reads each chunk by seeking, so the file is never
     * held whole; the caller supplies the id.
     */
    public void sendFileStream(File src, final String id, final String name, String kind, String mime) throws Exception {
        final long fsize = src.length();
        if (fsize <= 0) throw new IllegalArgumentException("пустой файл");
        if (fsize > MAX_BIG) throw new IllegalArgumentException("файл больше 2 ГБ");
        MessageDigest sd = MessageDigest.getInstance("SHA-256");
        byte[] sbuf = new byte[1024 * 1024];
        java.io.FileInputStream fis = new java.io.FileInputStream(src);
        try {
            int n;
            while ((n = fis.read(sbuf)) > 0) sd.update(sbuf, 0, n);
        } finally { fis.close(); }
        StringBuilder sb = new StringBuilder();
        for (byte b : sd.digest()) sb.append(String.format("%02x", b));
        final RandomAccessFile raf = new RandomAccessFile(src, "r");
        try {
            upload(beginMsg(id, name, mime, kind, fsize, sb.toString()), fsize, new Chunks() {
                public byte[] get(long seq) throws Exception {
                    long start = seq * CHUNK_RAW;
                    // Only the last chunk is shorter than CHUNK_RAW, so the int cast cannot
                    // overflow.
                    int len = (int) Math.min(CHUNK_RAW, fsize - start);
                    byte[] b = new byte[len];
                    raf.seek(start);
                    raf.readFully(b);
                    return b;
                }
                public void close() {}
            });
        } finally { raf.close(); }
        listener.onFileReady(id, name, kind, mime, src, nick, fsize);
    }

    private JSONObject beginMsg(String id, String name, String mime, String kind, long size, String sha) throws Exception {
        JSONObject j = new JSONObject();
        j.put("type", "file_begin");
        j.put("id", id); j.put("name", name); j.put("mime", mime); j.put("kind", kind); j.put("size", size);
        // Ceiling division: 24576 bytes give 1 chunk, 24577 give 2.
        j.put("chunks", (size + CHUNK_RAW - 1) / CHUNK_RAW);
        j.put("sha256", sha);
        return j;
    }

    /**
     * File id to the chunk index from file_resume; handle fills it and notifies, awaitResume waits
     * on it and consumes the entry.
     */
    private final Map<String, Long> resumeFrom = new HashMap<>();
    /**
     * At most two uploads send at once; fairness lets waiting uploads proceed in arrival order.
     */
    private final java.util.concurrent.Semaphore upSlots =
            new java.util.concurrent.Semaphore(2, true);
    // Waits for the server's file_resume answer; 0 means start from the beginning.
    private long awaitResume(String id, long waitMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitMs;
        synchronized (resumeFrom) {
            while (!resumeFrom.containsKey(id)) {
                long left = deadline - System.currentTimeMillis();
                // No answer in time gives 0, so the upload restarts from the first chunk; a
                // negative from is returned unchanged.
                if (left <= 0) return 0;
                resumeFrom.wait(left);
            }
            return resumeFrom.remove(id);
        }
    }

    /**
     * get returns the raw bytes of chunk seq; close runs once when the upload ends either way.
     */
    private interface Chunks { byte[] get(long seq) throws Exception; void close(); }

    /**
     * Polls every 500 ms until logged in with an output stream and back in the room the upload
     * started in; past the deadline it throws.
     */
    private void waitReady(long deadline, String room) throws Exception {
        while (!ready || out == null || !room.equals(this.room)) {
            if (System.currentTimeMillis() > deadline)
                throw new IllegalStateException("нет связи — файл не отправился");
            Thread.sleep(500);
        }
    }

    /**
     * The permit is released in finally, so a failed upload never keeps a slot.
     */
    private void upload(JSONObject begin, long size, Chunks chunks) throws Exception {
        upSlots.acquire();
        try { uploadOne(begin, size, chunks); }
        finally { upSlots.release(); }
    }

    /**
     * One 15-minute deadline covers all attempts; each attempt resends file_begin and asks the
     * server where to continue.
     */
    private void uploadOne(JSONObject begin, long size, Chunks chunks) throws Exception {
        String id = begin.getString("id");
        // The room is captured so that a room switch aborts the chunk loop; the retry then waits
        // in waitReady until the room is back or the deadline passes.
        String room = this.room;
        long total = (size + CHUNK_RAW - 1) / CHUNK_RAW;
        long deadline = System.currentTimeMillis() + 15 * 60 * 1000;
        synchronized (this) { uploading++; }
        int attempt = 0;
        try {
            for (;;) {
                waitReady(deadline, room);
                try {
                    // Clears any old answer so awaitResume waits for the reply to this file_begin.
                    synchronized (resumeFrom) { resumeFrom.remove(id); }
                    sendJson(begin);
                    long from = awaitResume(id, 6000);
                    // A negative from ends the upload at once, without chunks or file_end.
                    if (from < 0) return;
                    // The log shows the resume point: from 10 is 10*24576/1024 = 240 KB.
                    if (attempt > 0 || from > 0)
                        DiagLog.add("файлы", "докачка " + id.substring(0, 6)
                                + " с " + (from * CHUNK_RAW / 1024) + " КБ из " + (size / 1024));
                    for (long seq = from; seq < total; seq++) {
                        if (!room.equals(this.room))
                            throw new IllegalStateException("чат сменился");
                        JSONObject chunk = new JSONObject();
                        chunk.put("type", "file_chunk");
                        chunk.put("id", id); chunk.put("seq", seq);
                        chunk.put("data", Base64.encodeToString(chunks.get(seq), Base64.NO_WRAP));
                        sendJson(chunk);
                        // sendJson молча пропускает всё, пока нет входа: обрыв ловим сами.
                        if (!ready) throw new IllegalStateException("нет связи");
                    }
                    JSONObject end = new JSONObject();
                    end.put("type", "file_end");
                    end.put("id", id);
                    sendJson(end);
                    if (!ready) throw new IllegalStateException("нет связи");
                    return;
                } catch (Exception oops) {
                    // Any failure before the deadline, including a chunk read error, waits 2 s and
                    // starts again from waitReady; after it the last exception escapes.
                    if (System.currentTimeMillis() > deadline) throw oops;
                    attempt++;
                    DiagLog.add("файлы", "обрыв при отправке " + id.substring(0, 6)
                            + " — жду связь и продолжу");
                    Thread.sleep(2000);
                }
            }
        } finally { synchronized (this) { uploading--; } chunks.close(); }
    }

    /**
     * Dropped silently when the session is not ready.
     */
    public void ack(String id) throws Exception {
        JSONObject a = new JSONObject();
        a.put("type", "ack");
        a.put("id", id);
        sendJson(a);
    }

    /**
     * worker becomes null so loop exits its checks; clearing ready halts sendJson and uploads.
     */
    public synchronized void close() {
        stopped = true;
        worker = null;
        closeSocket();
    }

    private void closeSocket() {
        // ready is cleared before the streams so sendJson stops accepting normal messages first;
        // readLoop's check then sees socket null.
        ready = false;
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) try { s.close(); } catch (Exception ignored) {}
    }

    // Dials all endpoints of the batch at once; the first one (primary) gets a short grace period to win.
    private void openRace(List<String[]> batch) throws Exception {
        // State shared with the dial threads lives in one-element arrays guarded by lock; win
        // holds {socket, in, out, endpoint}.
        final Object lock = new Object();
        final Object[][] win = new Object[1][];
        final int[] left = {batch.size()};
        final String[] err = {"нет связи"};
        final boolean useWss = wss;
        final boolean[] primaryWon = {false};
        final boolean[] primaryDone = {false};
        // Local flag, unrelated to the field of the same name: once set, the caller has taken the
        // winner and a late first entry is closed instead of replacing it.
        final boolean[] taken = {false};
        for (final String[] ep : batch) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Object[] conn = null;
                    try {
                        conn = dial(ep[0], Integer.parseInt(ep[1]), useWss);
                    } catch (Exception e) {
                        synchronized (lock) {
                            if (e.getMessage() != null) err[0] = e.getMessage();
                        }
                    }
                    synchronized (lock) {
                        left[0]--;
                        // The first batch entry is recognised by reference; it is the primary only
                        // when the primary was not shunned or penalised.
                        boolean isPrimary = ep == batch.get(0);
                        // A connection wins when none has yet, or when it is the first batch entry
                        // arriving before the caller took the winner, in which case the earlier
                        // winner is closed; every other connection is closed.
                        if (conn != null && (win[0] == null
                                || (isPrimary && !primaryWon[0]
                                && !taken[0]))) {
                            if (win[0] != null) {
                                try { ((Socket) win[0][0]).close(); }
                                catch (Exception ig) {}
                            }
                            win[0] = new Object[]{conn[0], conn[1], conn[2], ep};
                            if (isPrimary) primaryWon[0] = true;
                        } else if (conn != null) {
                            try { ((Socket) conn[0]).close(); }
                            catch (Exception ig) {}
                        }
                        if (isPrimary) primaryDone[0] = true;
                        lock.notifyAll();
                    }
                }
            }, "relay-dial");
            t.setDaemon(true);
            t.start();
        }
        synchronized (lock) {
            while (win[0] == null && left[0] > 0) lock.wait(1000);
            // If a non-first endpoint won, the first batch entry may still replace it within 2.5
            // s: a secondary at 300 ms is replaced by the first entry at 1800 ms, but not at 3000
            // ms. During the primary penalty there is no grace.
            long grace = System.currentTimeMillis()
                    + (System.currentTimeMillis() < primaryPenaltyUntil
                    ? 0 : 2500);
            while (win[0] != null && !primaryWon[0] && !primaryDone[0]
                    && System.currentTimeMillis() < grace)
                lock.wait(Math.max(1, grace - System.currentTimeMillis()));
            taken[0] = true;
            // All dials failed: the last recorded error message is thrown.
            if (win[0] == null) throw new IllegalStateException(err[0]);
            socket = (Socket) win[0][0];
            in = (InputStream) win[0][1];
            out = (OutputStream) win[0][2];
            lastRx = System.currentTimeMillis();
            synchronized (endpoints) {
                // The next round's rotation starts at the winner.
                int idx = endpoints.indexOf(win[0][3]);
                if (idx >= 0) current = idx;
            }
            viaHost = ((String[]) win[0][3])[0];
            viaKey = key((String[]) win[0][3]);
            synchronized (endpoints) {
                // Compared by reference with endpoints[0], so only the real primary counts for
                // notePrimaryDrop.
                viaPrimary = !endpoints.isEmpty()
                        && endpoints.get(0) == win[0][3];
            }
            connectedAt = System.currentTimeMillis();
            // A new session starts with no outstanding ping.
            pingMiss = 0;
            pingAt = 0;
            // Loopback sessions are never framed, matching dial's downgrade.
            curWss = useWss && !viaHost.startsWith("127.");
        }
    }

    // Turns names like 1-2-3-4.sslip.io into the IP they encode.
    static String ipFromName(String h) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\d{1,3})-(\\d{1,3})-(\\d{1,3})-(\\d{1,3})\\.(?:sslip|nip)\\.io")
                .matcher(h != null ? h : "");
        if (!m.matches()) return h;
        for (int i = 1; i <= 4; i++)
            if (Integer.parseInt(m.group(i)) > 255) return h;
        return m.group(1) + "." + m.group(2) + "."
                + m.group(3) + "." + m.group(4);
    }

    /**
     * Returns {socket, input, output}. Loopback is always raw TCP; otherwise TLS runs over a TCP
     * connection to the decoded address, the host name is checked, and the WebSocket upgrade
     * follows.
     */
    private Object[] dial(String host, int port, boolean wss) throws Exception {
        Socket s;
        boolean loopback = host.startsWith("127.");
        if (loopback) wss = false;
        if (wss) {
            Socket plain = new Socket();
            // Connecting by the decoded address needs no DNS lookup, while TLS and the host check
            // still use the name.
            plain.connect(new InetSocketAddress(ipFromName(host), port), 12000);
            SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // The last argument makes closing the TLS socket also close the underlying TCP socket.
            SSLSocket ss = (SSLSocket) f.createSocket(plain, host, port, true);
            ss.setSoTimeout(15000);
            try { ss.startHandshake(); }
            catch (Exception e) { try { ss.close(); } catch (Exception ig) {} throw e; }
            // SSLSocket does not check host names by itself, so the platform's default verifier is
            // applied to the session.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ss.getSession())) {
                ss.close();
                throw new IllegalStateException("чужой сертификат у " + host);
            }
            s = ss;
        } else {
            s = new Socket();
            s.connect(new InetSocketAddress(ipFromName(host), port), 12000);
        }
        s.setTcpNoDelay(true);
        try { s.setKeepAlive(true); } catch (Exception ignore) {}
        s.setSoTimeout(15000);
        InputStream rawIn = s.getInputStream();
        OutputStream rawOut = s.getOutputStream();
        if (wss) {
            try { handshake(host, rawIn, rawOut); }
            catch (Exception e) { try { s.close(); } catch (Exception ig) {} throw e; }
        }
        // The read timeout is the idle tick for readLoop's ping logic: 3.5 s inside the fast
        // window, otherwise 10 s.
        soFast = System.currentTimeMillis() < fastUntil;
        s.setSoTimeout(soFast ? 3500 : 10000);
        return new Object[]{s, rawIn, rawOut};
    }

    /**
     * Sends the upgrade request for /messenger with a random 16-byte key and reads the reply one
     * byte at a time, so no frame bytes after the header are consumed. The header may be at most
     * 16384 bytes and its status line must contain 101.
     */
    private void handshake(String host, InputStream rawIn, OutputStream rawOut) throws Exception {
        byte[] key = new byte[16];
        random.nextBytes(key);
        String req = "GET /messenger HTTP/1.1\r\nHost: " + host + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + Base64.encodeToString(key, Base64.NO_WRAP) + "\r\nSec-WebSocket-Version: 13\r\n\r\n";
        rawOut.write(req.getBytes("US-ASCII"));
        rawOut.flush();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (true) {
            int read = rawIn.read();
            if (read < 0) throw new IllegalStateException("туннель закрыл соединение");
            head.write(read);
            byte[] b = head.toByteArray();
            // The header ends with CR LF CR LF, bytes 13 10 13 10.
            if (b.length >= 4 && b[b.length - 4] == 13 && b[b.length - 3] == 10 && b[b.length - 2] == 13 && b[b.length - 1] == 10) break;
            if (b.length > 16_384) throw new IllegalStateException("слишком длинный ответ");
        }
        String status = new String(head.toByteArray(), "ISO-8859-1").split("\r\n", 2)[0];
        if (!status.contains("101")) throw new IllegalStateException(status);
    }

    /**
     * Time data last arrived; the ping checks and the mid-frame timeouts measure silence from it.
     */
    private volatile long lastRx;

    /**
     * pingAt is when the last unanswered ping was sent (0 when data has arrived since); pingMiss
     * counts consecutive pings missed.
     */
    private volatile long pingAt = 0;
    private volatile int pingMiss = 0;
    private volatile long fastUntil = 0;

    private volatile boolean soFast = false;
    /**
     * Opens a 10-second window of 3.5 s read timeouts so a dead link is noticed sooner; it applies
     * to the current socket at once, and readLoop restores 10 s on the first timeout after the
     * window.
     */
    public void setFast(boolean on) {
        fastUntil = on ? System.currentTimeMillis() + 10_000 : 0;
        if (on && !soFast) {
            try {
                Socket s = socket;
                if (s != null) { s.setSoTimeout(3500); soFast = true; }
            } catch (Exception ignore) {}
        }
    }

    /**
     * Each read timeout is an idle tick that checks for missed pings and sends a ping; received
     * data is split into lines at byte 10 and each line goes to handle.
     */
    private void readLoop() throws Exception {
        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        while (socket != null && !socket.isClosed() && !stopped) {
            byte[] frame;
            try {
                frame = curWss ? readFrame() : readRaw();
            } catch (SocketTimeoutException idle) {
                long now = System.currentTimeMillis();
                boolean fast = now < fastUntil;
                if (!fast && soFast) {
                    soFast = false;
                    try { socket.setSoTimeout(10_000); } catch (Exception ignore) {}
                }
                // A ping is missed when nothing arrived since it was sent and 3 s (fast) or 9 s
                // have passed. With 10 s ticks: ping at 10, miss 1 at 20, miss 2 at 30 and the
                // session drops after about 30 s of silence; during uploads 8 misses are allowed.
                if (pingAt > 0 && lastRx < pingAt
                        && now - pingAt >= (fast ? 3000 : 9000))
                    pingMiss++;
                if (pingMiss >= (uploading > 0 ? 8 : 2))
                    throw new IllegalStateException("релей молчит " + (now - lastRx) / 1000 + " с");
                pingAt = now;
                // A session on the local node without uploads is dropped on an idle tick after 3
                // minutes; cloudFails was reset when it opened, so the next rounds go back to the
                // regular endpoints.
                if (viaHost.startsWith("127.") && uploading == 0
                        && System.currentTimeMillis() - connectedAt > 180_000)
                    throw new IllegalStateException("пробую серверы снова (был на своём узле)");
                JSONObject ping = new JSONObject();
                ping.put("type", "ping");
                sendJson(ping);
                continue;
            }
            // End of stream or a close frame: return normally and loop treats the link as lost.
            if (frame == null) break;
            lastRx = System.currentTimeMillis();
            pingMiss = 0;
            pingAt = 0;
            // Lines are split on raw bytes, so a multibyte UTF-8 character split across frames
            // decodes whole.
            partial.write(frame);
            byte[] b = partial.toByteArray();
            int start = 0;
            for (int i = 0; i < b.length; i++) {
                if (b[i] != 10) continue;
                String line = new String(b, start, i - start, "UTF-8").trim();
                start = i + 1;
                if (!line.isEmpty()) handle(line);
            }
            partial.reset();
            // Keeps the bytes after the last newline for the next frame.
            if (start < b.length) partial.write(b, start, b.length - start);
        }
    }

    /**
     * Returns whatever one read delivers; a timeout reaches the caller.
     */
    private byte[] readRaw() throws Exception {
        byte[] buf = new byte[8192];
        int n = in.read(buf);
        if (n < 0) return null;
        return Arrays.copyOf(buf, n);
    }

    /**
     * Unmasks masked frames and rejects payloads over 8 MiB. Close returns null, ping is answered
     * with a pong carrying the same payload, pong updates lastRx, data and continuation frames are
     * returned without reassembly, and other opcodes are skipped.
     */
    private byte[] readFrame() throws Exception {
        while (true) {
            // The first byte uses in.read directly so an idle timeout reaches readLoop; later
            // bytes use readByte and readFully, which keep waiting mid-frame.
            int b0 = in.read();
            if (b0 < 0) return null;
            int b1 = readByte();
            int opcode = b0 & 15;
            boolean masked = (b1 & 128) != 0;
            long len = b1 & 127;
            // 126 means a 16-bit length follows, 127 a 64-bit one.
            if (len == 126) len = (readByte() << 8) | readByte();
            else if (len == 127) {
                len = 0;
                for (int i = 0; i < 8; i++) len = (len << 8) | readByte();
            }
            // A negative value comes from a 64-bit length with the top bit set.
            if (len < 0 || len > 8 * 1024 * 1024) throw new IllegalStateException("слишком большой кадр");
            byte[] mask = new byte[4];
            if (masked) readFully(mask);
            byte[] payload = new byte[(int) len];
            readFully(payload);
            if (masked) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            if (opcode == 8) return null;
            if (opcode == 9) { sendFrame(payload, 10); continue; }
            if (opcode == 10) { lastRx = System.currentTimeMillis(); continue; }
            if (opcode == 1 || opcode == 2 || opcode == 0) return payload;
        }
    }

    /**
     * Timeouts are retried until 35 s pass without data, or 120 s while uploading.
     */
    private int readByte() throws Exception {
        for (;;) {
            try {
                int b = in.read();
                if (b < 0) throw new IllegalStateException("обрыв");
                return b;
            } catch (SocketTimeoutException idle) {
                if (System.currentTimeMillis() - lastRx > (uploading > 0 ? 120000 : 35000)) throw idle;
            }
        }
    }

    /**
     * Same timeout rule as readByte, applied while filling the whole array.
     */
    private void readFully(byte[] dst) throws Exception {
        int offset = 0;
        while (offset < dst.length) {
            try {
                int n = in.read(dst, offset, dst.length - offset);
                if (n < 0) throw new IllegalStateException("обрыв");
                offset += n;
            } catch (SocketTimeoutException idle) {
                if (System.currentTimeMillis() - lastRx > (uploading > 0 ? 120000 : 35000)) throw idle;
            }
        }
    }

    private void handle(String line) throws Exception {
        JSONObject ev = new JSONObject(line);
        String type = ev.optString("type");
        // Only these four types carry the timestamps used for since.
        if (("msg".equals(type) || "file_ref".equals(type) || "file_begin".equals(type) || "file_end".equals(type)) && room != null) {
            long ts = ev.optLong("ts", 0);
            String evRoom = ev.optString("room", room);
            synchronized (seenTs) {
                // file_begin records an unfinished file and file_end clears it; seenTs moves
                // forward only for the current room and never on file_end. An event without room
                // counts as the current room.
                if ("file_begin".equals(type) && ts > 0)
                    partTs.put(ev.optString("id"), ts);
                if ("file_end".equals(type)) partTs.remove(ev.optString("id"));
                if (ts > 0 && room.equals(evRoom) && !"file_end".equals(type)) {
                    Long seen = seenTs.get(room);
                    if (seen == null || ts > seen) seenTs.put(room, ts);
                }
            }
        }
        if ("ping".equals(type)) { JSONObject pong = new JSONObject(); pong.put("type", "pong"); sendJson(pong); return; }
        if ("pong".equals(type)) return;
        // Wakes awaitResume; a missing from counts as 0.
        if ("file_resume".equals(type)) {
            synchronized (resumeFrom) {
                resumeFrom.put(ev.optString("id"), ev.optLong("from", 0));
                resumeFrom.notifyAll();
            }
            return;
        }
        // need_sig lets the server demand a signature even before signingReady.
        if ("auth_nonce".equals(type)) { sendHello(ev.optString("nonce"), ev.optBoolean("need_sig")); return; }
        // refuse throws, so this line is never forwarded to the listener.
        if ("error".equals(type) && "unknown_uid".equals(ev.optString("code"))) {
            refuse("узел не знает ID или ключ",
                    "этот узел ещё не знает ваш ID — " +
                    "перехожу на другой адрес");
        }
        // Any secret from the server is removed; the locally generated one is adopted, put into
        // the event for the listener and stored in lastArgs so reconnects use it. Without a
        // pending rekey the event goes out with no secret.
        if ("rekey_ok".equals(type)) {
            ev.remove("secret");
            if (!newSecret.isEmpty()) {
                secret = newSecret;
                newSecret = "";
                ev.put("secret", secret);
                synchronized (this) {
                    if (lastArgs != null && uid.equals(lastArgs[4]))
                        lastArgs[5] = secret;
                }
            }
        }
        // Setting stopped ends readLoop and loop after this line, so no reconnect follows.
        if ("error".equals(type) && ("banned".equals(ev.optString("code")) || "hw_banned".equals(ev.optString("code")))) {
            stopped = true;
            listener.onEvent(ev);
            return;
        }
        // Another client holds the session; taken lets resumeIfTaken reconnect later.
        if ("error".equals(type) && "dup".equals(ev.optString("code"))) {
            taken = true;
            stopped = true;
            DiagLog.add("связь", "уступаю связь другому клиенту: " + room);
            listener.onEvent(ev);
            return;
        }
        if ("error".equals(type) && "revoked".equals(ev.optString("code"))) {
            stopped = true;
            DiagLog.add("аккаунт", "узел " + viaHost +
                    " ответил «сеанс завершён» — останавливаюсь," +
                    " ID и ключ на месте");
            listener.onEvent(ev);
            return;
        }
        // With a known account the node is refused; without one the error is forwarded like any
        // other.
        if ("error".equals(type) && "bad_account".equals(ev.optString("code"))) {
            if (!ownUid.isEmpty()) {
                refuse("узел ответил «ID не найден, выдаю новый»",
                        "Сервер не узнал аккаунт — пробуем другой адрес. " +
                        "Ваш ID и ключ на месте");
            }
        }
        if ("welcome".equals(type)) {
            String wuid = ev.optString("uid");
            // With an account, a welcome naming another uid or carrying any secret means the
            // server made a new account: ownUid "A" with uid "B" is refused as a different
            // account, the same uid with a secret as a new key.
            if (!ownUid.isEmpty() && ((!wuid.isEmpty() && !wuid.equals(ownUid))
                            || ev.has("secret")))
                refuse("узел вместо входа выдал " +
                        (wuid.equals(ownUid) ? "новый ключ"
                                : "другой аккаунт " + wuid),
                        "Сервер не узнал аккаунт — пробуем другой адрес. " +
                        "Ваш ID и ключ на месте");
            ready = true;
            signingReady = true;
            refusedRounds = 0;
            // A registration result is adopted only by the current worker and is stored in ownUid
            // and lastArgs, so reconnects log in with it.
            if (ownUid.isEmpty()) synchronized (this) { if (worker == Thread.currentThread()) {
                if (ev.has("uid")) uid = ev.optString("uid");
                if (ev.has("secret")) secret = ev.optString("secret");
                if (!uid.isEmpty() && !secret.isEmpty()) {
                    ownUid = uid;
                    if (lastArgs != null) { lastArgs[4] = uid; lastArgs[5] = secret; }
                }
            } }
            if (ev.has("nick")) nick = ev.optString("nick");
            if (ev.has("tunnels")) addTunnels(ev.optJSONArray("tunnels"));
            // The welcome event is annotated for the listener with transport, readiness and node.
            ev.put("wss", wss);
            ev.put("spub_ready", true);
            ev.put("via", viaHost);
        }
        if ("tunnels".equals(type)) {
            ev.put("endpoints", addTunnels(ev.optJSONArray("urls")));
        }
        listener.onEvent(ev);
        // The listener sees welcome first; then the room's unconfirmed messages are resent.
        if ("welcome".equals(type)) flushPending();
        // The server's echo of a msg confirms our pending copy.
        if ("msg".equals(type) && ev.has("id")) confirm(ev.optString("id"));
    }

    /**
     * Before welcome only handshake and keepalive types go out; others return silently without
     * error, which is why uploadOne checks ready after each send. A missing stream throws.
     */
    private void sendJson(JSONObject json) throws Exception {
        String type = json.optString("type");
        if (!ready && !"auth_req".equals(type) && !"hello".equals(type) && !"ping".equals(type) && !"pong".equals(type) && !"recover".equals(type)) return;
        byte[] payload = (json.toString() + "\n").getBytes("UTF-8");
        synchronized (sendLock) {
            OutputStream o = out;
            if (o == null) throw new IllegalStateException("нет связи");
            // sendFrame takes sendLock again, which Java monitors allow for the same thread.
            if (curWss) sendFrame(payload, 2);
            else { o.write(payload); o.flush(); }
        }
    }

    /**
     * Frames are always masked with a fresh random mask and have FIN set. Length is one byte with
     * the mask bit below 126, 254 plus 16 bits below 65536, else 255 plus 64 bits: 300 bytes give
     * FE 01 2C.
     */
    private void sendFrame(byte[] payload, int opcode) throws Exception {
        synchronized (sendLock) {
        OutputStream o = out;
        if (o == null) throw new IllegalStateException("нет связи");
        int n = payload.length;
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        ByteArrayOutputStream frame = new ByteArrayOutputStream(n + 14);
        frame.write(opcode | 128);
        if (n < 126) frame.write(n | 128);
        else if (n < 65536) { frame.write(254); frame.write((n >> 8) & 255); frame.write(n & 255); }
        else { frame.write(255); for (int i = 7; i >= 0; i--) frame.write((int) (((long) n >> (i * 8)) & 255)); }
        frame.write(mask);
        for (int i = 0; i < n; i++) frame.write(payload[i] ^ mask[i & 3]);
        o.write(frame.toByteArray());
        o.flush();
        }
    }

    /**
     * Lowercase hex, 64 characters.
     */
    private static String sha256(byte[] bytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : hash) out.append(String.format("%02x", b));
        return out.toString();
    }

    private String lastLink = "";
    /**
     * Logs only state changes or errors, but the listener gets every link event.
     */
    private void link(String state, String error) {
        if (!state.equals(lastLink) || error != null) {
            lastLink = state;
            DiagLog.add("статус", state + (error != null ? " — " + error : ""));
        }
        try { JSONObject e = new JSONObject(); e.put("type", "link"); e.put("state", state); if (error != null) e.put("error", error); listener.onEvent(e); } catch (Exception ignore) {}
    }
    /**
     * Wraps text as an error event for the listener; event failures are ignored.
     */
    private void error(String text) { try { JSONObject e = new JSONObject(); e.put("type", "error"); e.put("error", text); listener.onEvent(e); } catch (Exception ignore) {} }
    /**
     * Wraps text as a system event for the listener; event failures are ignored.
     */
    private void system(String text) { try { JSONObject e = new JSONObject(); e.put("type", "system"); e.put("text", text); listener.onEvent(e); } catch (Exception ignore) {} }
}
