/*
 * End-to-end tests of RelayClient and BeaconService against RelayStandIn on local ports. They
 * cover sign-in and account keeping, the text queue in pending.json, file and release transfer
 * with resumption, refused update releases, failover, the loopback node, rekey and recovery. Each
 * test starts the service through start, or makes Peer clients through peer, and then polls health
 * or a peer's events. down closes the service, every peer and the relay, so nothing carries over
 * to the next test.
 */
package ru.elteren.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The relay client's jobs, run against the relay stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RelayJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = BeaconService.prefs(app);
    /**
     * Every Peer adds itself here so down can close it.
     */
    private final List<Peer> peers = new ArrayList<>();
    private RelayStandIn relay;
    private ServiceController<BeaconService> service;

    /** Another client in the room, with its own listener. */
    private final class Peer implements RelayClient.Listener {
        /**
         * The list is copy-on-write because the client's thread adds events while the test thread
         * iterates them.
         */
        final List<JSONObject> events = new CopyOnWriteArrayList<>();
        final RelayClient client = new RelayClient(this);

        Peer() { peers.add(this); }

        public void onEvent(JSONObject event) { events.add(event); }

        public void onFileReady(String id, String name, String kind, String mime, File encFile, String fromNick, long size) {}

        /**
         * Returns the first event of the given type whose key field equals value; a null key
         * matches any event of that type.
         */
        JSONObject find(String type, String key, String value) {
            for (JSONObject e : events)
                if (e.optString("type").equals(type) && (key == null || e.optString(key).equals(value))) return e;
            return null;
        }

        /**
         * Polls every 50 ms for up to 400 rounds, about 20 s, then fails with every event seen.
         */
        JSONObject await(String type, String key, String value) throws Exception {
            for (int i = 0; i < 400; i++) {
                JSONObject e = find(type, key, value);
                if (e != null) return e;
                Thread.sleep(50);
            }
            throw new AssertionError("нет события " + type + " " + key + "=" + value + " среди " + events);
        }
    }

    @Before
    public void up() throws Exception {
        RelayStandIn.trust();
        relay = new RelayStandIn(0, 0);
    }

    @After
    public void down() {
        if (service != null) service.destroy();
        for (Peer p : peers) p.client.close();
        relay.close();
    }

    /**
     * The service reads these prefs in onStartCommand, so they must be written before it starts.
     */
    private void start(String endpoints, int port, boolean wss) {
        prefs.edit().putString("relay", endpoints).putInt("port", port).putBoolean("wss", wss)
                .putString("nick", "Аня").putString("room", "lobby").apply();
        service = Robolectric.buildService(BeaconService.class,
                new Intent(app, BeaconService.class).setAction("keep")).create().startCommand(0, 1);
    }

    private void await(String healthStart) throws Exception {
        // Polls up to 600 times at 50 ms, about 30 s, for health to begin with the given text.
        for (int i = 0; i < 600 && !BeaconService.health(app).startsWith(healthStart); i++) Thread.sleep(50);
        assertTrue(BeaconService.health(app), BeaconService.health(app).startsWith(healthStart));
    }

    private Peer peer(String uid, String secret) throws Exception {
        Peer p = new Peer();
        // Connects over plain TCP without WebSocket; empty uid and secret make the relay register
        // a new account.
        p.client.connect("127.0.0.1", relay.plainPort, "Боря", "lobby", false, uid, secret, "");
        p.await("welcome", null, null);
        return p;
    }

    private String pending() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "pending.json").toPath()), "UTF-8");
    }

    private String diag() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "diag.log").toPath()), "UTF-8");
    }

    /**
     * Binds a free port and closes it at once, leaving a port where nothing listens.
     */
    private static int deadPort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // The generator is seeded by n, so the same size always gives the same bytes.
        new Random(n).nextBytes(b);
        return b;
    }

    private static byte[] joined(Peer p, String id) throws Exception {
        p.await("file_end", "id", id);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Chunks are joined in the order they arrived, once file_end has been seen.
        for (JSONObject e : p.events)
            if ("file_chunk".equals(e.optString("type")) && id.equals(e.optString("id")))
                all.write(Base64.decode(e.getString("data"), 0));
        return all.toByteArray();
    }

    @Test
    public void freshInstallRegistersAndTheNextStartSignsInWithTheKeptAccount() throws Exception {
        start("127.0.0.1", relay.plainPort, false);
        await("на связи");
        // The uid came from the relay's welcome and was saved by BeaconService.onEvent.
        String uid = prefs.getString("uid", "");
        assertTrue(relay.accounts.containsKey(uid));
        assertFalse(prefs.getString("secret", "").isEmpty());
        service.destroy();
        // Второй старт — по TLS + WebSocket, вход подписью.
        start("localhost", relay.tlsPort, true);
        // The second start uses the TLS port and the saved account. Only one account on the relay
        // afterwards shows that no new registration happened.
        await("на связи через localhost");
        assertEquals(uid, prefs.getString("uid", ""));
        assertEquals(1, relay.accounts.size());
    }

    @Test
    public void textIsQueuedWhileDownFlushedAfterSignInAndMissedTextComesWithSince() throws Exception {
        start("127.0.0.1", relay.plainPort, false);
        await("на связи");
        RelayClient a = BeaconService.client;
        Peer b = peer("", "");
        a.sendText("m0", "привет", null, false);
        b.await("msg", "id", "m0");

        // Kicking the service's session drops its link, and health then falls to the lost-link
        // line.
        relay.kick(a.uid);
        await("связь потеряна");
        a.sendText("m1", "пока без связи", null, false);
        // Text sent while the link is down goes to pending.json first and is delivered after the
        // next sign-in.
        assertTrue(pending().contains("пока без связи"));
        assertEquals("пока без связи", b.await("msg", "id", "m1").getString("text"));
        // The queue file ends as an empty JSON array once the relay has taken every message.
        for (int i = 0; i < 100 && !pending().equals("[]"); i++) Thread.sleep(50);
        assertEquals("[]", pending());

        relay.kick(b.client.uid);
        b.await("link", "state", "lost");
        // The peer is offline when m2 is sent, so it can only get the message after reconnecting.
        a.sendText("m2", "пока тебя не было", null, false);
        b.await("msg", "id", "m2");
    }

    @Test
    public void releaseFetchResumesByRangeFromTheHostThatHasIt() throws Exception {
        byte[] release = bytes(100_000);
        String id = "rel" + RelayStandIn.sha256(release).substring(0, 40);
        File dir = Files.createTempDirectory("rel").toFile();
        Files.write(new File(dir, id).toPath(), release);
        relay.releases = dir;
        // A second relay with no release directory is listed first, so the fetch has to move on to
        // the host that has the file.
        RelayStandIn without = new RelayStandIn(0, 0);
        File tar = new File(app.getCacheDir(), id);
        // 40 000 zero bytes already in the target act as a partly finished download.
        Files.write(tar.toPath(), new byte[40_000]);
        try {
            assertTrue(HttpFetch.release(new String[]{"127.0.0.1:" + without.plainPort, "127.0.0.1:" + relay.plainPort},
                    id, tar, release.length, new HttpFetch.Progress() {
                        public boolean step(long got, long total) { return true; }
                    }));
        } finally { without.close(); }
        byte[] got = Files.readAllBytes(tar.toPath());
        assertEquals(release.length, got.length);
        // Докачано с места обрыва: первые байты — те, что уже лежали.
        assertArrayEquals(new byte[40_000], Arrays.copyOf(got, 40_000));
        // The rest matches the release from byte 40 000 on, so only the missing 60 000 bytes were
        // fetched.
        assertArrayEquals(Arrays.copyOfRange(release, 40_000, release.length), Arrays.copyOfRange(got, 40_000, got.length));
    }

    @Test
    public void releaseNotSignedWithTheAppKeyIsRefusedAndNothingIsFetched() throws Exception {
        byte[] apk = bytes(1000);
        String sha = RelayStandIn.sha256(apk);
        JSONObject r = new JSONObject().put("kind", "apk").put("code", 2).put("name", "radar.apk")
                .put("size", apk.length).put("sha256", sha).put("notes", "").put("id", "rel" + sha.substring(0, 40));
        // The release is signed with a fresh EC key rather than the app's release key, so verify
        // must fail.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(gen.generateKeyPair().getPrivate());
        s.update(Release.message(r).getBytes("UTF-8"));
        r.put("sig", Base64.encodeToString(s.sign(), Base64.NO_WRAP));
        File dir = Files.createTempDirectory("rel").toFile();
        Files.write(new File(dir, r.getString("id")).toPath(), apk);
        relay.releases = dir;
        // There are three bad variants: the wrong signer, kind zip instead of apk, and an id whose
        // hash part starts one hex digit late.
        for (JSONObject bad : new JSONObject[]{r, new JSONObject(r.toString()).put("kind", "zip"),
                new JSONObject(r.toString()).put("id", "rel" + sha.substring(1, 41))}) {
            assertFalse(Release.verify(bad));
            AutoUpdate.offer(app, bad, new String[]{"127.0.0.1:" + relay.plainPort});
        }
        // The relay offers r after sign-in. The service must log the rejection and never request
        // the file, so gets stays 0.
        relay.release = r;
        start("127.0.0.1", relay.plainPort, false);
        await("на связи");
        for (int i = 0; i < 100 && !diag().contains("выпуск отклонён"); i++) Thread.sleep(50);
        assertTrue(diag().contains("выпуск отклонён"));
        // A one-second wait gives any wrongly started download time to show.
        Thread.sleep(1000);
        assertEquals(0, relay.gets);
    }

    @Test
    public void withEveryEndpointDeadTheClientSignsInToItsOwnNodeAndTextStaysQueued() throws Exception {
        // With its only endpoint dead, the client ends up on MeshNode, whose welcome also makes
        // health read on-line.
        start("127.0.0.1", deadPort(), false);
        await("на связи");
        BeaconService.client.sendText("m1", "в своём узле", null, false);
        Thread.sleep(1000);
        // MeshNode does not answer text, so the text stays in pending.json.
        assertTrue(pending().contains("в своём узле"));
    }

    @Test
    public void filesGoUpWholeResumeAfterABreakAndComeBack() throws Exception {
        start("127.0.0.1", relay.plainPort, false);
        await("на связи");
        RelayClient a = BeaconService.client;
        Peer b = peer("", "");
        byte[] photo = bytes(60_000);
        a.sendFile(photo, "фото.jpg", "image", "image/jpeg", null, null);
        String id = b.await("file_ref", "name", "фото.jpg").getString("id");
        // The relay holds the exact bytes, and the service logged the file as ready.
        assertArrayEquals(photo, relay.files.get(id).data);
        assertTrue(diag().contains("готов фото.jpg"));

        byte[] big = bytes(8_000_000);
        File src = new File(app.getCacheDir(), "big.bin");
        Files.write(src.toPath(), big);
        // The relay drops the connection after two chunks, forcing a resumed upload.
        relay.dropAfterChunks = 2;
        a.sendFileStream(src, "bigfile1", "big.bin", "file", "application/octet-stream");
        b.await("file_ref", "id", "bigfile1");
        assertArrayEquals(big, relay.files.get("bigfile1").data);
        // Отправлены только недостающие куски.
        assertEquals((big.length + RelayClient.CHUNK_RAW - 1) / RelayClient.CHUNK_RAW, relay.files.get("bigfile1").received);

        // Downloads the photo back, then acks it, which the relay records.
        b.client.requestFile(id);
        assertArrayEquals(photo, joined(b, id));
        b.client.ack(id);
        File dir = Files.createTempDirectory("rel").toFile();
        Files.write(new File(dir, "rel1").toPath(), big);
        relay.releases = dir;
        // A release requested by id over the same connection comes back whole.
        b.client.requestRelease("rel1");
        assertArrayEquals(big, joined(b, "rel1"));
        assertTrue(relay.acks.contains(id));

        // Both an empty file and one byte over 20 MiB (20 971 521 bytes) are rejected before
        // sending.
        for (byte[] wrong : new byte[][]{new byte[0], new byte[20 * 1024 * 1024 + 1]})
            try {
                a.sendFile(wrong, "x", "file", "application/octet-stream", null, null);
                fail();
            } catch (IllegalArgumentException expected) {}
    }

    @Test
    public void requestsOnTheListReachTheRelayAndAnswersComeBack() throws Exception {
        Peer b = peer("", ""), c = peer("", "");
        // no_such is not a listed type. Since profile_get is sent after it, the absence of an
        // error by the time the profile arrives shows the first request produced none.
        b.client.request("{\"type\":\"no_such\"}");
        b.client.request("{\"type\":\"profile_get\"}");
        assertEquals(b.client.uid, b.await("profile", null, null).getString("uid"));
        assertNull(b.find("error", null, null));
        b.client.lookup(c.client.uid);
        assertTrue(b.await("lookup", "uid", c.client.uid).getBoolean("found"));
        b.client.sendPeer(c.client.uid, new JSONObject().put("call", "offer"));
        // The receiver sees the payload under payload, with from set to the sender's uid.
        assertEquals("offer", c.await("peer", "from", b.client.uid).getJSONObject("payload").getString("call"));
        b.client.ring(true);
        assertTrue(c.await("ring", "from", b.client.uid).getBoolean("video"));
        String signed = b.client.signText("я — это я");
        // The signature verifies against the public key derived from the client's secret.
        assertTrue(RelayStandIn.verify(RelayStandIn.spub(b.client.secret), "я — это я".getBytes("UTF-8"), signed));
    }

    @Test
    public void rekeyKeepsTheNewSecretAndRevokesOtherSessions() throws Exception {
        start("127.0.0.1", relay.plainPort, false);
        await("на связи");
        String old = prefs.getString("secret", "");
        Peer tablet = new Peer();
        // A second device joins the same account, signed in with the current secret.
        tablet.client.setDevice("tab", "Планшет");
        tablet.client.connect("127.0.0.1", relay.plainPort, "Аня", "lobby", false, prefs.getString("uid", ""), old, "");
        tablet.await("welcome", null, null);
        BeaconService.client.rekey();
        // Rekey revokes the other session, and the new secret from rekey_ok is saved.
        tablet.await("error", "code", "revoked");
        for (int i = 0; i < 100 && prefs.getString("secret", "").equals(old); i++) Thread.sleep(50);
        assertFalse(prefs.getString("secret", "").equals(old));
        service.destroy();
        // A restart signs in with the new secret.
        start("127.0.0.1", relay.plainPort, false);
        await("на связи");
    }

    @Test
    public void recoveryWithTheRightCodeGivesASecretThatSignsIn() throws Exception {
        Peer a = peer("", "");
        String uid = a.client.uid;
        a.client.request("{\"type\":\"set_recovery\",\"rch\":\"код-123\"}");
        // Polls until the relay has stored the recovery value.
        for (int i = 0; i < 100 && !"код-123".equals(relay.accounts.get(uid).rch); i++) Thread.sleep(50);
        String[] endpoints = {"127.0.0.1:" + relay.plainPort};
        // recover is static and opens its own connection to the given endpoints.
        assertEquals("recover_fail", RelayClient.recover(uid, "не тот", endpoints).getString("type"));
        JSONObject ok = RelayClient.recover(uid, "код-123", endpoints);
        assertEquals("recover_ok", ok.getString("type"));
        peer(uid, ok.getString("secret"));
        // With no live endpoint, the answer carries an error text beginning with нет связи.
        JSONObject none = RelayClient.recover(uid, "код-123", new String[]{"127.0.0.1:" + deadPort()});
        assertTrue(none.getString("error").startsWith("нет связи"));
    }

    @Test
    public void failoverAvoidsDeadAndRefusingNodesAndObeysStops() throws Exception {
        start("127.0.0.1", relay.plainPort, false);
        await("на связи");
        service.destroy();
        RelayStandIn stranger = new RelayStandIn(0, 0);
        try {
            // The port is 0 because each endpoint carries its own port. The other relay and the
            // dead port come first, so reaching on-line shows the client got past both.
            start("127.0.0.1:" + stranger.plainPort + " 127.0.0.1:" + deadPort() + " 127.0.0.1:" + relay.plainPort, 0, false);
            await("на связи");
        } finally { stranger.close(); }

        // Тот же аккаунт с того же устройства вытесняет службу; забанённый клиент не возвращается.
        Peer same = peer(prefs.getString("uid", ""), prefs.getString("secret", ""));
        Peer banned = peer("", "");
        peer("", "").client.request(new JSONObject().put("type", "mod_ban").put("uid", banned.client.uid).toString());
        banned.await("error", "code", "banned");
        int seen = banned.events.size();
        // Four quiet seconds bring neither a dup error nor any new event for the banned client.
        Thread.sleep(4000);
        assertNull(same.find("error", "code", "dup"));
        assertEquals(seen, banned.events.size());
        // Showing MainActivity makes the service take its session back, which the peer sees as a
        // dup error.
        Robolectric.buildActivity(MainActivity.class).setup();
        same.await("error", "code", "dup");

        // With a tunnel URL added on the relay, a WebSocket client learns the localhost host,
        // while a plain client keeps only 127.0.0.1.
        relay.tunnels.add("https://localhost:" + relay.tlsPort);
        Peer wss = new Peer(), plain = new Peer();
        wss.client.connect("127.0.0.1", relay.plainPort, "Вера", "lobby", true, "", "", "");
        plain.client.connect("127.0.0.1", relay.plainPort, "Гена", "lobby", false, "", "", "");
        wss.await("welcome", null, null);
        plain.await("welcome", null, null);
        assertEquals("[\"127.0.0.1\",\"localhost\"]", wss.client.addTunnels(null).toString());
        assertEquals("[\"127.0.0.1\"]", plain.client.addTunnels(null).toString());
    }
}
