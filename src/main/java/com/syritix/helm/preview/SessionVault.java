/*
 * Keeps the page's session in the app's private preferences: the token hash, the server URL, a
 * random stamp made when the session was saved, and the voice envelope stored for that server and
 * stamp. Replacing the session with another one makes a new stamp and drops the envelope.
 */
package com.syritix.helm.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Base64;

final class SessionVault {
    private final SharedPreferences store;

    SessionVault(Context context) {
        store = context.getSharedPreferences("helm.session", Context.MODE_PRIVATE);
    }

    synchronized String read(String tokenHash) {
        String saved = store.getString("tokenHash", "");
        return tokenHash == null || saved.isEmpty() || !saved.equals(tokenHash) ? ""
            : store.getString("server", "");
    }

    synchronized String sessionStamp(String server) {
        String saved = store.getString("server", "");
        return server == null || saved.isEmpty() || !saved.equals(server) ? ""
            : store.getString("stamp", "");
    }

    synchronized String voiceEnvelope() {
        String stamp = store.getString("stamp", "");
        return stamp.isEmpty() || !stamp.equals(store.getString("voiceStamp", ""))
            || !store.getString("server", "").equals(store.getString("voiceServer", "")) ? ""
            : store.getString("voice", "");
    }

    synchronized boolean storeVoice(String server, String session, String envelope) {
        if (session == null || session.isEmpty() || !session.equals(sessionStamp(server))) return false;
        return store.edit().putString("voice", envelope).putString("voiceServer", server)
            .putString("voiceStamp", session).commit();
    }

    synchronized void forgetVoice() {
        store.edit().remove("voice").remove("voiceServer").remove("voiceStamp").commit();
    }

    /**
     * An empty server URL signs out. Saving the same token hash and server again keeps the stamp
     * and the voice envelope; any other session gets a new stamp and drops the envelope.
     */
    synchronized boolean replace(String tokenHash, String serverUrl) {
        if (serverUrl == null || serverUrl.isEmpty()) return store.edit().clear().commit();
        if (tokenHash == null || tokenHash.isEmpty()) return false;
        if (tokenHash.equals(store.getString("tokenHash", ""))
            && serverUrl.equals(store.getString("server", ""))) return true;
        byte[] stamp = new byte[16];
        new SecureRandom().nextBytes(stamp);
        return store.edit().clear().putString("tokenHash", tokenHash).putString("server", serverUrl)
            .putString("stamp", Base64.getEncoder().encodeToString(stamp)).commit();
    }
}
