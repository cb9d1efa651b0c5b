/*
 * Checks signed release records held as JSON. message joins fixed fields into one canonical text,
 * and verify checks that text against an ECDSA P-256 signature made with the key embedded here.
 * Before the signature check, verify tests the kind and ties id to sha256; any exception makes it
 * return false. pub copies only the listed fields into a new object.
 */
package ru.elteren.messenger;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/** Подписанный «релиз продукта» (APK/EXE/UI). Проверка ключом ВШИТЫМ в APK. */
final class Release {
    // SubjectPublicKeyInfo P-256.
    static final String PUBKEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE38RoA3mVrrQwtV57h3GyQaLeN8Y8PidFzkJ/bUlSaA5WywdlMo79bXSgUwc6VE/6bDkSSYbOqY8DY1ApJ6WiIw==";

    /**
     * The field order and the "msgr-release-1" prefix must match the signer byte for byte. Missing
     * fields become "" or 0, so kind "apk", code 5 gives "msgr-release-1\napk\n5\n…".
     */
    static String message(JSONObject r) {
        return "msgr-release-1\n" + r.optString("kind")
                + "\n" + r.optLong("code")
                + "\n" + r.optString("name")
                + "\n" + r.optLong("size")
                + "\n" + r.optString("sha256")
                + "\n" + r.optString("notes");
    }

    /** true, если подпись валидна и вид известен. */
    static boolean verify(JSONObject r) {
        try {
            String kind = r.optString("kind");
            if (!"apk".equals(kind) && !"exe".equals(kind) && !"ui".equals(kind)) return false;
            String sha = r.optString("sha256");
            // The id is outside the signed text, so it is bound to the signed hash instead: it
            // must equal "rel" plus the first 40 of the 64 hash characters.
            if (sha.length() != 64 || !r.optString("id").equals("rel" + sha.substring(0, 40)))
                return false;
            KeyFactory kf = KeyFactory.getInstance("EC");
            PublicKey key = kf.generatePublic(new X509EncodedKeySpec(Base64.decode(PUBKEY, Base64.DEFAULT)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(message(r).getBytes("UTF-8"));
            // A missing sig decodes to empty bytes, which verify rejects or throws on, giving
            // false.
            return s.verify(Base64.decode(r.optString("sig"), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /** Открытая часть (только перечисленные поля). */
    static JSONObject pub(JSONObject r) {
        JSONObject o = new JSONObject();
        try {
            // A missing key makes opt return null, and putting null removes the key, so absent
            // fields stay absent.
            for (String k : new String[]{"kind", "code", "name", "size", "sha256", "notes", "sig", "id"})
                o.put(k, r.opt(k));
        } catch (Exception ignored) {}
        return o;
    }
}
