/*
 * Bridges JavaScript calls to native voice input. prepare records a VoiceEnvelope as the current
 * scope, and the worker thread then either reopens the envelope saved in the vault or emits a
 * "request" event. The page answers the request through install. accept or reject ends the setup
 * with a "ready" or "error" event. After ready, start, append, finish and cancel drive one
 * DirectSpeech recording at a time, and its results return through deliver. All state is guarded
 * by this object's lock, and worker tasks compare their envelope with scope by identity, so work
 * from a replaced or released preparation is dropped.
 */
package com.syritix.helm.preview;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceBridge {

    /**
     * Fixed text sent with every "error" event that reject emits.
     */
    private static final String ERROR = "无法同步语音配置，请重新连接执行电脑";

    /**
     * A single thread, so envelope loading and opening run off the calling thread one task at a
     * time, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SessionVault vault;
    private final BooleanSupplier foreground;
    private final Consumer<JSONObject> send;
    private VoiceEnvelope scope;
    private DirectSpeech speech;
    /**
     * Id of the active recording, or null when there is none; deliver, append, finish and cancel
     * only act when their id matches it.
     */
    private String recording;
    /**
     * Set between the "request" event and the install that answers it, so each request admits a
     * single envelope.
     */
    private boolean requested;
    private boolean ready;
    /**
     * Number of the last accepted chunk; start resets it to 0, so the first append must carry 1.
     */
    private int sequence;

    VoiceBridge(SessionVault vault, BooleanSupplier foreground, Consumer<JSONObject> send) {
        this.vault = vault;
        this.foreground = foreground;
        this.send = send;
    }

    /**
     * Accepts 1 to 128 letters, digits, underscores or hyphens; null fails.
     */
    private static boolean identifier(String value) {
        return value != null && value.matches("[a-zA-Z0-9_-]{1,128}");
    }

    private void emit(String id, String kind, String text, JSONObject extra) {
        try {
            // If a put throws, the exception is swallowed and the event is dropped.
            send.accept(extra.put("id", id).put("kind", kind).put("text", text));
        } catch (JSONException ignored) {
        }
    }

    @JavascriptInterface
    public synchronized boolean prepare(String id, String server, String device, String login, String voiceVersion) {
        // A server with no session stamp cannot be prepared; true only means the work was queued,
        // and the outcome arrives later as an event.
        if (worker.isShutdown() || !identifier(id) || !identifier(device) || !identifier(login)
                || !identifier(voiceVersion) || vault.sessionStamp(server).isEmpty()) {
            return false;
        }
        // Passing false tears down the old scope without erasing the stored envelope, which the
        // new task may reuse.
        release(false);
        // The session stamp is captured now, so current() fails after the vault's session changes.
        VoiceEnvelope next = new VoiceEnvelope(id, server, device, login, voiceVersion, vault.sessionStamp(server));
        scope = next;
        worker.execute(() -> {
            try {
                String saved = vault.voiceEnvelope();
                if (!saved.isEmpty()) {
                    try {
                        // Saved envelopes are opened without the nonce check, because their nonce
                        // came from an earlier request.
                        next.open(saved, false);
                        accept(next, null);
                        return;
                    } catch (Exception ignored) {
                        // Stored data is only erased if this preparation is still current, so a
                        // stale task cannot wipe what a newer one relies on.
                        synchronized (this) {
                            if (scope != next) {
                                return;
                            }
                            vault.forgetVoice();
                        }
                    }
                }
                JSONObject request = next.request();
                synchronized (this) {
                    // The request is emitted only if this scope survived the keystore work and the
                    // session is unchanged.
                    if (scope == next && next.current(vault)) {
                        requested = true;
                        emit(id, "request", "", request);
                    }
                }
            } catch (Exception ignored) {
                // Any failure, including key generation, ends in reject, which ignores envelopes
                // that are no longer current.
                reject(next);
            }
        });
        return true;
    }

    @JavascriptInterface
    public synchronized boolean install(String id, String envelope) {
        VoiceEnvelope current = scope;
        // The 24,576-character cap matches the one VoiceEnvelope.open enforces.
        if (!requested || current == null || !current.id.equals(id) || !current.current(vault)
                || envelope == null || envelope.length() > 24_576) {
            return false;
        }
        // Cleared before queuing, so a repeated install for the same request returns false.
        requested = false;
        worker.execute(() -> {
            try {
                current.open(envelope, true);
                accept(current, envelope);
            } catch (Exception ignored) {
                reject(current);
            }
        });
        return true;
    }

    /**
     * persisted is null on the saved-envelope path, so nothing is stored again; a failed store
     * turns the outcome into an error.
     */
    private synchronized void accept(VoiceEnvelope next, String persisted) {
        if (scope != next) {
            return;
        }
        if (!next.current(vault) || persisted != null && !vault.storeVoice(next.server, next.session, persisted)) {
            reject(next);
            return;
        }
        ready = true;
        emit(next.id, "ready", "", new JSONObject());
    }

    private synchronized void reject(VoiceEnvelope next) {
        if (scope != next) {
            return;
        }
        // Passing true also erases the stored envelope, so the next prepare has to request a fresh
        // one.
        release(true);
        emit(next.id, "error", ERROR, new JSONObject());
    }

    @JavascriptInterface
    public synchronized boolean start(String id, String recordingId) {
        // Only one recognizer may exist at a time, and only after ready for the current id and
        // session.
        if (!foreground.getAsBoolean() || !ready || scope == null || !scope.id.equals(id)
                || !scope.current(vault) || speech != null || !identifier(recordingId)) {
            return false;
        }
        try {
            speech = scope.recognizer(new DirectSpeech.Listener() {
                @Override public void onResult(String text, boolean finalResult) {
                    deliver(recordingId, finalResult ? "final" : "interim", text);
                }

                @Override public void onError(String text) {
                    deliver(recordingId, "error", text);
                }
            });
            recording = recordingId;
            sequence = 0;
            speech.start();
            return true;
        } catch (RuntimeException ignored) {
            // Catches, for example, the IllegalStateException that recognizer throws when no key
            // was opened; stop closes anything partly set up.
            stop();
            return false;
        }
    }

    private synchronized void deliver(String id, String kind, String text) {
        // Listeners keep the recordingId they were created with, so callbacks from a closed
        // recording are ignored here.
        if (!id.equals(recording)) {
            return;
        }
        if (!foreground.getAsBoolean() || scope == null || !scope.current(vault)) {
            stop();
            return;
        }
        // Final and error results close the recognizer before being emitted; only interim results
        // keep the recording open.
        if (!"interim".equals(kind)) {
            stop();
        }
        emit(id, kind, text, new JSONObject());
    }

    @JavascriptInterface
    public synchronized boolean append(String id, int seq, String chunk) {
        if (recording == null || !recording.equals(id)) {
            return false;
        }
        // Any gap or repeat in seq ends the recording: after chunks 1 and 2, only 3 is accepted.
        // The 4,360-character cap allows at most 3,270 decoded bytes.
        if (!foreground.getAsBoolean() || !scope.current(vault) || seq != sequence + 1 || chunk == null
                || chunk.length() > 4_360) {
            stop();
            return false;
        }
        try {
            byte[] bytes = Base64.decode(chunk, Base64.NO_WRAP);
            try {
                if (speech.append(bytes)) {
                    // The sequence only advances when the recognizer accepts the bytes.
                    sequence = seq;
                    return true;
                }
            } finally {
                // Decoded audio is zeroed once it has been handed to the recognizer.
                Arrays.fill(bytes, (byte) 0);
            }
        } catch (IllegalArgumentException ignored) {
        }
        stop();
        return false;
    }

    @JavascriptInterface
    public synchronized boolean finish(String id, int seq) {
        if (recording == null || !recording.equals(id)) {
            return false;
        }
        // seq must equal the last accepted chunk and be positive, so at least one chunk must
        // precede finish; recording stays set until a final or error result arrives.
        if (!foreground.getAsBoolean() || !scope.current(vault) || seq != sequence || seq <= 0) {
            stop();
            return false;
        }
        speech.finish();
        return true;
    }

    @JavascriptInterface
    public synchronized void cancel(String id) {
        if (recording != null && recording.equals(id)) {
            stop();
        }
    }

    /**
     * Can be repeated without effect once nothing is open.
     */
    synchronized void stop() {
        recording = null;
        if (speech != null) {
            speech.close();
        }
        speech = null;
    }

    @JavascriptInterface
    public synchronized void release(boolean forget) {
        stop();
        scope = null;
        requested = false;
        ready = false;
        if (forget) {
            vault.forgetVoice();
        }
    }

    synchronized void destroy() {
        release(false);
        // Interrupts any queued task; afterward isShutdown makes prepare return false.
        worker.shutdownNow();
    }
}
