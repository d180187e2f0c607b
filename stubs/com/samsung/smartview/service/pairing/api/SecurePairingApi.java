// Plain stand-in for Samsung's native secure-pairing library (SecurePairingApi), which no registry
// serves. It keeps the library's steps and the shape of its results, with its own simple scheme:
// both sides prove the PIN with HMAC-SHA256 over two nonces and derive the session key from it;
// bodies are AES-encrypted with that key. The H/J stand-in TV (tv.standin) does the TV's half.
package com.samsung.smartview.service.pairing.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One instance serves the three steps of one pairing: it keeps the PIN and both nonces.
 */
public class SecurePairingApi {

    private String pin;
    private byte[] clientNonce;
    private byte[] serverNonce;

    /**
     * Step 1 body: the client's nonce.
     */
    public String clientstep1(String pin) {
        this.pin = pin;
        clientNonce = new byte[16];
        new SecureRandom().nextBytes(clientNonce);
        JsonObject auth = new JsonObject();
        auth.addProperty("auth_type", "SPC");
        auth.addProperty("GeneratorClientHello", hex(clientNonce));
        return wrap(auth);
    }

    /**
     * Step 2 body: the client's proof of the PIN over both nonces; resp1 carries the TV's nonce.
     */
    public String clientstep2(String resp1, String pin) {
        this.pin = pin;
        try {
            serverNonce = unhex(authData(resp1).get("ServerHello").getAsString());
        } catch (RuntimeException e) {
            return "";
        }
        JsonObject auth = new JsonObject();
        auth.addProperty("auth_type", "SPC");
        auth.addProperty("ClientProof", hex(proof(pin, "client", clientNonce, serverNonce)));
        return wrap(auth);
    }

    /**
     * Checks the TV's proof in resp2 and returns {"session_key", "session_id"}; "" when it fails.
     */
    public String clientstep3(String resp2) {
        try {
            JsonObject auth = authData(resp2);
            byte[] serverProof = unhex(auth.get("ServerAckMsg").getAsString());
            if (!MessageDigest.isEqual(serverProof, proof(pin, "server", clientNonce, serverNonce))) {
                return "";
            }
            JsonObject result = new JsonObject();
            result.addProperty("session_key", hex(proof(pin, "key", clientNonce, serverNonce)).substring(0, 32));
            result.addProperty("session_id", auth.get("session_id").getAsString());
            return result.toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    public byte[] encryptbody1(byte[] key, byte[] data, int len) {
        return crypt(Cipher.ENCRYPT_MODE, key, data, len);
    }

    public byte[] decryptbody1(byte[] key, byte[] data, int len) {
        return crypt(Cipher.DECRYPT_MODE, key, data, len);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data, int len) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
            return cipher.doFinal(data, 0, len);
        } catch (GeneralSecurityException | RuntimeException e) {
            return new byte[0];
        }
    }

    /** The HMAC-SHA256 proof of the PIN under label over both nonces (the TV's half uses it and hex/unhex too). */
    public static byte[] proof(String pin, String label, byte[] clientNonce, byte[] serverNonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(pin.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(label.getBytes(StandardCharsets.UTF_8));
            mac.update(clientNonce);
            return mac.doFinal(serverNonce);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String wrap(JsonObject auth) {
        JsonObject body = new JsonObject();
        body.add("auth_Data", auth);
        return body.toString();
    }

    private static JsonObject authData(String response) {
        return JsonParser.parseString(response).getAsJsonObject().getAsJsonObject("auth_data");
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
