package com.syritix.helm.preview;

import android.util.JsonReader;
import android.util.JsonToken;

import com.google.crypto.tink.subtle.Ed25519Verify;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class UpdateRelease {

    static final int MAX_MANIFEST = 8192;

    final String version;
    final String url;
    final String sha256;
    final int code;
    final long size;
    final long expires;

    static UpdateRelease parse(byte[] body, String server, String publicKey) throws Exception {
        if (body.length > MAX_MANIFEST) {
            throw new IOException();
        }

        Map<String, String> values = new HashMap<>();
        try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken type;
                switch (name) {
                    case "version", "platform", "url", "sha256", "signature" -> type = JsonToken.STRING;
                    case "versionCode", "size", "expiresAt" -> type = JsonToken.NUMBER;
                    default -> throw new IOException();
                }
                if (reader.peek() != type || values.put(name, reader.nextString()) != null) {
                    throw new IOException();
                }
            }
            reader.endObject();
            if (values.size() != 8 || reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException();
            }
        }
        return new UpdateRelease(values, server, publicKey, System.currentTimeMillis());
    }

    UpdateRelease(Map<String, String> values, String server, String publicKey, long now) throws GeneralSecurityException {
        version = values.get("version");
        url = values.get("url");
        sha256 = values.get("sha256");
        code = Integer.parseInt(values.get("versionCode"));
        size = Long.parseLong(values.get("size"));
        expires = Long.parseLong(values.get("expiresAt"));
        if (!"android".equals(values.get("platform")) || code <= 0 || size <= 0 || size > 512L * 1024 * 1024
                || expires <= now || expires > 253402300799999L
                || !sha256.matches("[a-f0-9]{64}") || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+[.a-zA-Z0-9+-]*")
                || version.length() > 128
                || !origin(server).equalsIgnoreCase(origin(url))) {
            throw new GeneralSecurityException();
        }
        // Canonical form of the manifest that the signature covers.
        String context = "helm.android.update.v1\u0000"
                + "{\"version\":\"" + version + "\",\"platform\":\"android\",\"url\":\"" + url
                + "\",\"size\":" + size + ",\"sha256\":\"" + sha256 + "\",\"expiresAt\":" + expires
                + ",\"versionCode\":" + code + "}";
        byte[] key = decode(publicKey, 32);
        if (Arrays.equals(key, new byte[32])) {
            throw new GeneralSecurityException();
        }
        new Ed25519Verify(key).verify(decode(values.get("signature"), 64), context.getBytes(StandardCharsets.UTF_8));
    }

    private static String origin(String value) throws GeneralSecurityException {
        if (!value.matches("https://[A-Za-z0-9.-]+(:[1-9][0-9]{0,4})?/[A-Za-z0-9._/-]+")) {
            throw new GeneralSecurityException();
        }
        URI source = URI.create(value);
        if (source.getHost() == null || source.getPort() > 65535) {
            throw new GeneralSecurityException();
        }
        return source.getHost() + ":" + (source.getPort() < 0 ? 443 : source.getPort());
    }

    private static byte[] decode(String value, int length) throws GeneralSecurityException {
        byte[] decoded = Base64.getDecoder().decode(value);
        if (decoded.length != length || !Base64.getEncoder().encodeToString(decoded).equals(value)) {
            throw new GeneralSecurityException();
        }
        return decoded;
    }

    boolean samePackage(UpdateRelease other) {
        return code == other.code && size == other.size && sha256.equals(other.sha256)
                && version.equals(other.version) && url.equals(other.url);
    }

    void verify(InputStream input, OutputStream output) throws IOException, GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long remaining = size;
        byte[] data = new byte[64 * 1024];
        // The whole download must complete within ten minutes.
        long deadline = System.nanoTime() + 10 * 60 * 1_000_000_000L;
        int read;
        while ((read = input.read(data)) != -1) {
            remaining -= read;
            if (remaining < 0 || System.nanoTime() > deadline) {
                throw new IOException();
            }
            digest.update(data, 0, read);
            if (output != null) {
                output.write(data, 0, read);
            }
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) {
            actual.append(Integer.toHexString((value & 0xff) | 0x100).substring(1));
        }
        if (remaining != 0 || !sha256.contentEquals(actual)) {
            throw new GeneralSecurityException();
        }
    }
}
