/*
 * Streams PCM audio to a speech-recognition service over a TLS WebSocket built by hand, and
 * reports partial and final transcripts to a Listener. The caller calls start(), then append() for
 * each chunk, then finish(). start() launches a receive thread that connects, opens the task and
 * then launches a send thread, which drains the shared queue. The caller and both threads share
 * the queue, counters and flags under the instance lock. stop() returns true only to its first
 * caller, so at most one terminal callback fires, from success, timeout or error.
 */
package com.syritix.helm.preview;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

// Direct Bailian duplex ASR. The key is consumed by the WebSocket bearer header
// and cleared on every terminal path.
final class DirectSpeech implements AutoCloseable {
    /**
     * Receives partial transcripts with finished false while audio streams, then at most one
     * terminal call: onResult with finished true, or onError.
     */
    interface Listener {
        void onResult(String text, boolean finished);
        void onError(String message);
    }
    private static final String FAILED = "语音识别失败，请检查百炼模型权限、额度和网络";
    private static final String NETWORK = "无法连接百炼，请检查网络、地址和授权";
    /**
     * valid() requires the host to match this whole pattern before any socket is opened.
     */
    private static final Pattern HOST =
        Pattern.compile("llm-[a-z0-9]([a-z0-9-]{0,57}[a-z0-9])?\\.(cn-beijing|ap-southeast-1)\\.maas\\.aliyuncs\\.com");
    /**
     * Largest payload per outgoing binary frame, one tenth of SECOND; a 5000-byte chunk goes out
     * as 3200 then 1800 bytes.
     */
    private static final int FRAME = 3200;
    /**
     * Bytes in one second at the 16000-sample rate declared in run-task with two-byte samples,
     * which is why append requires even lengths; the caps are 60 s total (1,920,000 bytes) and 12
     * s queued (384,000 bytes).
     */
    private static final int SECOND = 32000;
    private final String host;
    private final Listener listener;
    /**
     * Cloned audio chunks waiting for the sender thread, guarded by the instance lock and zeroed
     * once sent or on stop.
     */
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    /**
     * Bytes now queued, lowered as the sender takes each chunk, while total only grows over the
     * session.
     */
    private int buffered;
    private int total;
    private boolean finishing;
    /**
     * Set by the sender just before it writes finish-task; the receive thread accepts
     * task-finished only after this is true.
     */
    private volatile boolean finishSent;
    /**
     * Read without the lock by both worker loops, so stop() makes them exit at their next check.
     */
    private volatile boolean closed;
    /**
     * Non-null only from construction until connect() moves it into the upgrade request or stop()
     * clears it.
     */
    private String key;
    private Timer watchdog;
    /**
     * Published under the lock before connecting, so stop() can close it and unblock a pending
     * connect, handshake or read.
     */
    private Socket socket;

    DirectSpeech(String host, String key, Listener listener) {
        // Bad configuration is rejected here, and no thread or timer exists until start().
        if (!valid(host, key) || listener == null) {
            throw new IllegalArgumentException("百炼语音配置无效");
        }
        this.host = host;
        this.key = key;
        this.listener = listener;
    }
    static boolean valid(String host, String key) {
        if (host == null || !HOST.matcher(host).matches() || key == null || key.length() == 0 || key.length() > 4096) return false;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Only printable ASCII without spaces is allowed, so the key cannot put a line break
            // into the upgrade request it is written into.
            if (c < 0x21 || c > 0x7e) return false;
        }
        return true;
    }
    synchronized void start() {
        // A second start(), or a start after close, is ignored because watchdog is non-null once
        // started.
        if (closed || watchdog != null) return;
        watchdog = new Timer("Helm-Speech-Timeout", true);
        // The 10-second task covers connect, handshake and task start and is cancelled when
        // task-started arrives; the 95-second one is never cancelled and caps the whole session.
        TimerTask connect = timeout(10);
        timeout(95);
        new Thread(() -> run(connect), "Helm-Speech-Receive").start();
    }
    private TimerTask timeout(int seconds) {
        // Timeouts go through fail(), so a timer firing after another terminal path does nothing.
        TimerTask task = new TimerTask() { @Override public void run() { fail("语音识别超时，原草稿已保留"); } };
        watchdog.schedule(task, seconds * 1_000L);
        return task;
    }
    synchronized boolean append(byte[] pcm) {
        // Returns false without closing when the session is not started, already closed or
        // finishing.
        if (closed || watchdog == null || finishing) return false;
        // A bad chunk ends the session through close(), which does not call the listener. A chunk
        // must be non-empty, at most 65536 bytes and even in length, and must keep total within 60
        // s, queued audio within 12 s and the queue under 512 chunks.
        if (pcm == null || pcm.length == 0 || pcm.length > 65_536 || (pcm.length & 1) != 0 || total + pcm.length > 60 * SECOND
            || buffered + pcm.length > 12 * SECOND || queue.size() >= 512) {
            close();
            return false;
        }
        // The clone lets the caller reuse its buffer, and notifyAll wakes a sender waiting for
        // data.
        queue.addLast(pcm.clone());
        buffered += pcm.length;
        total += pcm.length;
        notifyAll();
        return true;
    }
    synchronized void finish() {
        if (closed || watchdog == null || finishing) return;
        finishing = true;
        // Adds a 20-second deadline for draining the queue and receiving task-finished; the
        // earlier timers still run.
        timeout(20);
        // Wakes the sender so it reads an empty queue as the end of audio instead of waiting.
        notifyAll();
    }
    private synchronized boolean stop() {
        if (closed) return false;
        closed = true;
        key = null;
        Timer timer = watchdog;
        if (timer != null) timer.cancel();
        for (byte[] pcm : queue) Arrays.fill(pcm, (byte) 0);
        queue.clear();
        Socket current = socket;
        // Closing the socket makes blocked reads and writes in the worker threads throw and end,
        // and notifyAll wakes a sender in wait().
        if (current != null) try { current.close(); } catch (IOException ignored) {}
        notifyAll();
        return true;
    }
    @Override
    public void close() { stop(); }
    private void fail(String message) { if (stop()) listener.onError(message); }
    private Wire connect() throws IOException {
        Socket direct;
        synchronized (this) {
            // Checking closed and publishing socket in one locked block means a stop() either runs
            // first and aborts here, or sees the socket and closes it.
            if (closed) throw new IOException();
            direct = new Socket();
            socket = direct;
        }
        direct.setTcpNoDelay(true);
        direct.connect(new InetSocketAddress(host, 443), 10_000);
        // TLS is layered over the already connected socket with autoClose true, so stop() closing
        // the plain socket also ends the TLS stream.
        SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
            .createSocket(direct, host, 443, true);
        SSLParameters parameters = tls.getSSLParameters();
        // HTTPS endpoint identification makes the handshake check the certificate against host.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        tls.setSSLParameters(parameters);
        tls.startHandshake();
        Wire wire = new Wire(tls.getInputStream(), tls.getOutputStream());
        String bearer;
        synchronized (this) {
            if (closed) throw new IOException();
            // The key leaves the field under the lock, so stop() and this path never both use it.
            bearer = key;
            key = null;
        }
        wire.upgrade(host, bearer);
        return wire;
    }
    private static JSONObject command(String taskId, String action) throws JSONException {
        JSONObject header = new JSONObject().put("action", action).put("task_id", taskId).put("streaming", "duplex");
        JSONObject payload = new JSONObject().put("input", new JSONObject());
        // Only run-task carries the recognition settings: PCM at 16000 samples per second with
        // intermediate results enabled, which produces the partial onResult calls.
        if (action.equals("run-task")) payload.put("task_group", "audio").put("task", "asr")
            .put("function", "recognition").put("model", "qwen-audio-3.1-asr-flash-message")
            .put("parameters", new JSONObject().put("format", "pcm").put("sample_rate", 16000)
                .put("intermediate_result_enabled", true));
        return new JSONObject().put("header", header).put("payload", payload);
    }
    private static String event(JSONObject message, String taskId) throws IOException, JSONException {
        JSONObject header = message.getJSONObject("header");
        // A message with no task_id, or with another task's id, counts as a protocol failure.
        if (!taskId.equals(header.opt("task_id"))) throw new IOException();
        return header.getString("event");
    }
    private void run(TimerTask connectTimer) {
        // Failures before the WebSocket is up report NETWORK, and failures after it report FAILED.
        String errorMessage = NETWORK;
        try {
            Wire wire = connect();
            errorMessage = FAILED;
            String taskId = UUID.randomUUID().toString();
            wire.text(command(taskId, "run-task").toString());
            // The first message must be task-started for this task id, or the session fails.
            if (!"task-started".equals(event(new JSONObject(wire.read()), taskId))) throw new IOException();
            connectTimer.cancel();
            // If the session closed during setup, returns before the sender thread starts.
            if (closed) return;
            new Thread(() -> send(wire, taskId), "Helm-Speech-Send").start();
            Transcript transcript = new Transcript();
            while (!closed) {
                JSONObject message = new JSONObject(wire.read());
                String event = event(message, taskId);
                // task-finished counts only after the sender has set finishSent; if it arrives
                // earlier, it falls through to the next check and fails the session.
                if ("task-finished".equals(event) && finishSent) {
                    // The final text keeps only sentences marked as ended, and a blank result
                    // fails the session instead of returning empty text.
                    String result = transcript.snapshot(true);
                    if (result.trim().isEmpty()) { fail("未识别到文字，原草稿已保留"); return; }
                    // stop() runs before onResult, so a timeout racing with this path cannot also
                    // report an error.
                    if (stop()) listener.onResult(result, true);
                    return;
                }
                // Any event other than result-generated ends the session through fail(FAILED).
                if (!"result-generated".equals(event)) throw new IOException();
                JSONObject sentence = message.getJSONObject("payload").getJSONObject("output")
                    .getJSONObject("sentence");
                if (sentence.optBoolean("heartbeat")) continue;
                boolean changed = transcript.update(sentence.getInt("sentence_id"),
                    sentence.optString("text", ""), sentence.optBoolean("sentence_end"));
                // Partials join every stored sentence, ended or not, in sentence_id order, and are
                // sent only when update changed something.
                if (changed && !closed) listener.onResult(transcript.snapshot(false), false);
            }
        } catch (IOException | JSONException | RuntimeException ignored) {
            fail(errorMessage);
        }
    }
    private void send(Wire wire, String taskId) {
        try {
            while (!closed) {
                byte[] pcm;
                synchronized (this) {
                    // Waits up to 15 seconds for audio unless finishing; notifyAll from append,
                    // finish or stop wakes it early.
                    if (!closed && queue.isEmpty() && !finishing) wait(15_000);
                    if (closed) return;
                    pcm = queue.pollFirst();
                    if (pcm == null) {
                        // An empty queue without finishing means no audio arrived in the wait, and
                        // finishing with total 0 means nothing was ever recorded; both fail the
                        // session.
                        if (!finishing || total == 0) throw new IOException();
                        // Set before finish-task is written, so the receive thread cannot see
                        // task-finished while this flag is still false.
                        finishSent = true;
                        break;
                    }
                    // Frees room under append's 12-second queued cap.
                    buffered -= pcm.length;
                }
                try {
                    // Sends the chunk in FRAME-sized slices and stops early once closed; a
                    // 6400-byte chunk becomes two 3200-byte frames.
                    for (int offset = 0; offset < pcm.length && !closed; offset += FRAME) {
                        wire.write(2, pcm, offset, Math.min(FRAME, pcm.length - offset));
                    }
                } finally {
                    // Sent audio is zeroed even when a write throws.
                    Arrays.fill(pcm, (byte) 0);
                }
            }
            // finish-task goes out only after every queued chunk is written, so the service
            // receives all audio first.
            if (!closed) wire.text(command(taskId, "finish-task").toString());
        } catch (InterruptedException | IOException | JSONException | RuntimeException ignored) {
            fail(FAILED);
        }
    }
    /**
     * Keeps the latest text for each sentence id and which sentences have ended, limited to ids 1
     * to 10000 and 256 KiB of UTF-8 text in all.
     */
    static final class Transcript {
        private final TreeMap<Integer, String> sentences = new TreeMap<>();
        private final BitSet finals = new BitSet();
        private int bytes;
        boolean update(int id, String text, boolean end) throws IOException {
            if (id <= 0 || id > 10_000) throw new IOException();
            // An ended sentence is frozen: later updates for it return false and cause no
            // callback.
            if (finals.get(id)) return false;
            String previous = sentences.get(id);
            bytes += text.getBytes(StandardCharsets.UTF_8).length;
            // Replacing text changes the total by the difference; id 1 going from "ab" to "abc"
            // takes bytes from 2 to 3.
            if (previous != null) bytes -= previous.getBytes(StandardCharsets.UTF_8).length;
            if (bytes > 256 * 1024) throw new IOException();
            sentences.put(id, text);
            if (end) finals.set(id);
            return true;
        }
        String snapshot(boolean finishedOnly) {
            StringBuilder visible = new StringBuilder();
            for (Map.Entry<Integer, String> entry : sentences.entrySet()) {
                // TreeMap iteration yields ascending ids, so the text is joined in sentence order
                // with no separator.
                if (finishedOnly && !finals.get(entry.getKey())) continue;
                visible.append(entry.getValue());
            }
            return visible.toString();
        }
    }
    /**
     * Client side of the WebSocket protocol over one stream pair: the upgrade handshake, masked
     * outgoing frames and reassembly of incoming text messages.
     */
    static final class Wire {
        /**
         * Largest incoming message, 1 MiB, summed over all its fragments.
         */
        private static final int LIMIT = 1 << 20;
        private final DataInputStream in;
        private final OutputStream out;
        private final SecureRandom random = new SecureRandom();
        /**
         * One buffered input serves both the handshake and frame reads, so bytes read ahead past
         * the headers stay available to read().
         */
        Wire(InputStream input, OutputStream output) {
            in = new DataInputStream(new BufferedInputStream(input));
            out = output;
        }
        void upgrade(String authority, String bearer) throws IOException {
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            // The base64 of 16 random bytes is the Sec-WebSocket-Key, and validateUpgrade checks
            // the server's reply derived from it.
            String challenge = Base64.getEncoder().encodeToString(nonce);
            String request = "GET /api-ws/v1/inference HTTP/1.1\r\nHost: " + authority
                + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13"
                + "\r\nSec-WebSocket-Key: " + challenge + "\r\nAuthorization: Bearer " + bearer + "\r\n\r\n";
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            StringBuilder response = new StringBuilder();
            // suffix holds the last four bytes read, shifting the oldest out of the int at each
            // step.
            int suffix = 0;
            while (response.length() < 16_384) {
                int value = in.readUnsignedByte();
                response.append((char) value);
                suffix = (suffix << 8) | value;
                // The headers end at the first "\r\n\r\n".
                if (suffix == 0x0d0a0d0a) {
                    validateUpgrade(response.toString(), challenge);
                    return;
                }
            }
            // A response with no header end within 16384 characters fails the upgrade.
            throw new IOException();
        }
        static void validateUpgrade(String response, String challenge) throws IOException {
            // split drops trailing empty strings, so the blank line that closes the headers gives
            // no entry.
            String[] lines = response.split("\r\n");
            // The status line must be HTTP/1.1 101, with an optional reason after it.
            if (lines.length == 0 || !lines[0].matches("HTTP/1\\.1 101( .*|)")) throw new IOException();
            String expected;
            try {
                // The expected accept value is the base64 of SHA-1 over the client key plus the
                // fixed GUID of the WebSocket handshake.
                String value = challenge + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
                expected = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.US_ASCII)));
            } catch (NoSuchAlgorithmException error) {
                throw new IOException();
            }
            boolean upgrade = false;
            boolean connection = false;
            boolean accepted = false;
            // Only five headers are inspected. Extensions or Protocol headers fail whenever
            // present, since frames here use neither, and other headers are ignored.
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon < 1) throw new IOException();
                String name = lines[i].substring(0, colon);
                String value = lines[i].substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Upgrade")) {
                    if (!"websocket".equalsIgnoreCase(value)) throw new IOException();
                    upgrade = true;
                } else if (name.equalsIgnoreCase("Connection")) {
                    // Connection may list several tokens, and one must be upgrade.
                    for (String token : value.split(",")) connection |= "upgrade".equalsIgnoreCase(token.trim());
                } else if (name.equalsIgnoreCase("Sec-WebSocket-Accept")) {
                    // A second Sec-WebSocket-Accept header, or a value that does not match, fails.
                    if (accepted || !expected.equals(value)) throw new IOException();
                    accepted = true;
                } else if (name.equalsIgnoreCase("Sec-WebSocket-Extensions")
                    || name.equalsIgnoreCase("Sec-WebSocket-Protocol")) throw new IOException();
            }
            if (!upgrade || !connection || !accepted) throw new IOException();
        }
        void text(String value) throws IOException {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            write(1, bytes, 0, bytes.length);
        }
        /**
         * Synchronized because the sender thread and the receive thread, which answers pings, can
         * write at the same time.
         */
        synchronized void write(int opcode, byte[] payload, int offset, int length) throws IOException {
            // Only the 7-bit and 16-bit length forms are built, and audio slices are at most FRAME
            // bytes.
            if (length > 65_535) throw new IOException();
            int prefix = length < 126 ? 2 : 4;
            byte[] frame = new byte[prefix + 4 + length];
            frame[0] = (byte) (0x80 | opcode);
            // Every frame is final (0x80 in the first byte) and masked (0x80 in the second), as
            // client frames must be. A 3200-byte payload uses 126 plus the bytes 0x0C 0x80, giving
            // a 3208-byte frame.
            frame[1] = (byte) (0x80 | (length < 126 ? length : 126));
            if (prefix == 4) { frame[2] = (byte) (length >>> 8); frame[3] = (byte) length; }
            byte[] mask = new byte[4];
            random.nextBytes(mask);
            System.arraycopy(mask, 0, frame, prefix, 4);
            // Each payload byte is XORed with the mask byte at index i mod 4.
            for (int i = 0; i < length; i++) frame[prefix + 4 + i] =
                (byte) (payload[offset + i] ^ mask[i & 3]);
            try { out.write(frame); out.flush(); } finally { Arrays.fill(frame, (byte) 0); }
        }
        /**
         * Returns the next complete text message, answering pings and skipping pongs between
         * fragments.
         */
        String read() throws IOException {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            boolean text = false;
            while (true) {
                int first = in.readUnsignedByte();
                int second = in.readUnsignedByte();
                int opcode = first & 0x0f;
                boolean fin = (first & 0x80) != 0;
                // Fails on reserved bits, on a masked server frame, or on a control frame that is
                // fragmented or longer than 125 bytes.
                if ((first & 0x70) != 0 || (second & 0x80) != 0 ||
                    (opcode >= 8 && (!fin || second > 125))) throw new IOException();
                long size = second;
                // Extended lengths must use the shortest form, so a 16-bit length below 126 or a
                // 64-bit length up to 65535 fails.
                if (second == 126) { size = in.readUnsignedShort(); if (size < 126) throw new IOException(); }
                else if (second == 127) { size = in.readLong(); if (size <= 65_535) throw new IOException(); }
                // All fragments together may not exceed LIMIT.
                if (size > LIMIT - joined.size()) throw new IOException();
                byte[] payload = new byte[(int) size];
                in.readFully(payload);
                // A ping is answered with a pong that carries the same payload.
                if (opcode == 9) { write(10, payload, 0, payload.length); continue; }
                if (opcode == 10) continue;
                // The first data frame must be text and later ones continuations, so binary and
                // close frames (opcode 8) fail the read.
                if (opcode != (text ? 0 : 1)) throw new IOException();
                joined.write(payload);
                text = true;
                // A fresh decoder reports malformed UTF-8 by throwing instead of substituting
                // characters.
                if (fin) return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(joined.toByteArray())).toString();
            }
        }
    }
}
