/*
 * Runs a small line-based JSON server on a free loopback port. One thread accepts connections, and
 * each connection is served on its own daemon thread. Every line is parsed and answered with at
 * most one JSON line. The latest instance is published in current along with its port.
 */
package ru.elteren.messenger;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Свой узел устройства на 127.0.0.1: к нему RelayClient уходит после трёх неудачных кругов.
 * Отвечает на вход и ping; остальное оставляет без ответа (текст остаётся в очереди клиента).
 */
final class MeshNode {
    static volatile MeshNode current;
    volatile int port;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();

    MeshNode() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        Thread t = new Thread(new Runnable() { public void run() { accept(); } }, "mesh");
        t.setDaemon(true);
        t.start();
        current = this;
    }

    void close() {
        // current is cleared only if no newer node has replaced it.
        if (current == this) current = null;
        port = 0;
        try { server.close(); } catch (Exception ignored) {}
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(new Runnable() { public void run() { serve(s); } }, "mesh-peer");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                // accept throws once close shuts the socket, which ends this loop.
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject m;
                // Lines that are not JSON objects are skipped without a reply.
                try { m = new JSONObject(line); } catch (Exception e) { continue; }
                // Only auth_req, hello and ping get answers; every other type, text included, is
                // left unanswered.
                String type = m.optString("type");
                JSONObject r = new JSONObject();
                if ("auth_req".equals(type)) {
                    // The reply is a random 16-byte nonce in standard Base64, with a flag asking
                    // the client to sign.
                    byte[] nonce = new byte[16];
                    random.nextBytes(nonce);
                    r.put("type", "auth_nonce");
                    r.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP));
                    r.put("need_sig", true);
                } else if ("hello".equals(type)) {
                    // welcome echoes back the uid and nick that the client sent.
                    r.put("type", "welcome");
                    r.put("uid", m.optString("uid"));
                    r.put("nick", m.optString("nick"));
                } else if ("ping".equals(type)) {
                    r.put("type", "pong");
                } else continue;
                out.write((r + "\n").getBytes("UTF-8"));
                out.flush();
            }
        } catch (Exception ignored) {
        } finally {
            // The socket closes when the peer hangs up or any error occurs.
            try { s.close(); } catch (Exception ignored) {}
        }
    }
}
