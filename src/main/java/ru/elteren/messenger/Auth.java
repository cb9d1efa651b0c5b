/*
 * Derives an account's Ed25519 key from its secret, so the same secret always gives the same key
 * on any device. The key is then used to publish the public key and to sign data such as the
 * sign-in challenge.
 */
package ru.elteren.messenger;

import android.util.Base64;

import java.security.MessageDigest;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Ключ аккаунта — Ed25519. Its 32-byte seed is SHA-256 of the secret's UTF-8 bytes; keys and
 * signatures are Base64 URL-safe without padding or wrap.
 */
final class Auth {
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private Auth() {}

    /**
     * SHA-256 gives exactly the 32 bytes an Ed25519 seed needs, whatever the length of the secret.
     */
    private static Ed25519PrivateKeyParameters key(String secret) throws Exception {
        return new Ed25519PrivateKeyParameters(
                MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8")), 0);
    }

    static String spubFromSecret(String secret) throws Exception {
        return Base64.encodeToString(key(secret).generatePublicKey().getEncoded(), B64);
    }

    static String sign(String secret, byte[] data) throws Exception {
        Ed25519Signer s = new Ed25519Signer();
        s.init(true, key(secret));
        s.update(data, 0, data.length);
        return Base64.encodeToString(s.generateSignature(), B64);
    }

    /** Текст, который подписывается при входе. */
    static byte[] challenge(String uid, String nonce) throws Exception {
        // Parts are joined by line feeds: uid "u1" and nonce "n" give "msgr-auth-1\nu1\nn".
        return ("msgr-auth-1\n" + uid + "\n" + nonce).getBytes("UTF-8");
    }
}
