/*
 * Holds the identity of one voice preparation and opens the envelope that carries the speech host
 * and key. request makes a fresh nonce and exports the public half of an RSA key held in the
 * Android keystore. The sender wraps a 32-byte AES key with that public key and seals a JSON
 * payload with AES-GCM. open unwraps and decrypts it, checks every identity field against this
 * instance, and keeps host and key for recognizer. open(..., true) requires that request ran
 * first.
 */
package com.syritix.helm.preview;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class VoiceEnvelope {

    private static final String ALIAS = "helm.voice.wrap.v1";
    /**
     * Bound into the GCM tag, so ciphertext sealed under different associated data fails to
     * decrypt.
     */
    private static final byte[] AAD = "helm-voice-v1".getBytes(StandardCharsets.US_ASCII);

    final String id;
    final String server;
    final String device;
    final String login;
    final String version;
    final String session;
    /**
     * Base64 nonce from the last request; it is cleared after a successful open, so another first
     * delivery needs a new request.
     */
    private String challenge;
    private String host;
    private String key;

    VoiceEnvelope(String id, String server, String device, String login, String version, String session) {
        this.id = id;
        this.server = server;
        this.device = device;
        this.login = login;
        this.version = version;
        this.session = session;
    }

    boolean current(SessionVault vault) {
        // An empty session never counts as current, even if the vault also returns an empty stamp.
        return !session.isEmpty() && session.equals(vault.sessionStamp(server));
    }

    /**
     * On first use this generates a 2048-bit decrypt-only RSA pair with OAEP and SHA-256, and
     * reuses it under ALIAS afterward.
     */
    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .build());
            generator.generateKeyPair();
        }
        return ks;
    }

    JSONObject request() throws Exception {
        // 32 random bytes encode to 44 Base64 characters.
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        challenge = Base64.encodeToString(nonce, Base64.NO_WRAP);
        byte[] publicKey = keyStore().getCertificate(ALIAS).getPublicKey().getEncoded();
        return new JSONObject()
                .put("publicKey", Base64.encodeToString(publicKey, Base64.NO_WRAP))
                .put("nonce", challenge);
    }

    void open(String envelope, boolean firstDelivery) throws Exception {
        if (envelope == null || envelope.length() > 24_576 || firstDelivery && challenge == null) {
            throw new SecurityException();
        }
        JSONObject sealed = new JSONObject(envelope);
        byte[] wrapped = Base64.decode(sealed.getString("wrappedKey"), Base64.NO_WRAP);
        byte[] iv = Base64.decode(sealed.getString("iv"), Base64.NO_WRAP);
        byte[] ciphertext = Base64.decode(sealed.getString("ciphertext"), Base64.NO_WRAP);
        // 256 bytes is one 2048-bit RSA block, 12 bytes is the GCM IV, and 16 bytes is the minimum
        // because the GCM tag alone takes that much.
        if (wrapped.length != 256 || iv.length != 12 || ciphertext.length < 16) {
            throw new SecurityException();
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // The sender must wrap with SHA-256 OAEP and MGF1 over SHA-1, or unwrapping fails.
        rsa.init(Cipher.DECRYPT_MODE, keyStore().getKey(ALIAS, null),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1,
                        PSource.PSpecified.DEFAULT));
        byte[] rawKey = rsa.doFinal(wrapped);
        byte[] plain = null;
        try {
            // Exactly 32 bytes, so only AES-256 keys are accepted.
            if (rawKey.length != 32) {
                throw new SecurityException();
            }
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rawKey, "AES"), new GCMParameterSpec(128, iv));
            aes.updateAAD(AAD);
            // Throws if the ciphertext, IV or associated data were altered.
            plain = aes.doFinal(ciphertext);
            JSONObject payload = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // The nonce is compared only on first delivery; saved envelopes still have to match
            // the server, device, login and voice version.
            if (!server.equals(payload.getString("server"))
                    || !device.equals(payload.getString("deviceId"))
                    || !login.equals(payload.getString("login"))
                    || !version.equals(payload.getString("voiceVersion"))
                    || firstDelivery && !challenge.equals(payload.getString("nonce"))
                    || !DirectSpeech.valid(payload.getString("host"), payload.getString("key"))) {
                throw new SecurityException();
            }
            host = payload.getString("host");
            key = payload.getString("key");
            challenge = null;
        } finally {
            // The raw key and plaintext are zeroed even when a check fails.
            Arrays.fill(rawKey, (byte) 0);
            if (plain != null) {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    /**
     * Usable only after open has succeeded; before that it throws IllegalStateException.
     */
    DirectSpeech recognizer(DirectSpeech.Listener listener) {
        if (key == null) {
            throw new IllegalStateException();
        }
        return new DirectSpeech(host, key, listener);
    }
}
