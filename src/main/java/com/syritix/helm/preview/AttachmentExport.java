/*
 * Saves an attachment, supplied as Base64 text with a hex SHA-256 digest, to a document the user
 * chooses. begin checks the input and holds the decoded bytes in pending, then opens the system
 * create-document picker with REQUEST. The activity must pass that result to finish, which takes
 * the bytes and writes them on a background thread. pending holds at most one export at a time,
 * and clear drops it.
 */
package com.syritix.helm.preview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

final class AttachmentExport {
    static final int REQUEST = 54;
    /**
     * 20 MiB.
     */
    private static final int MAX = 20 * 1024 * 1024;

    private final AtomicReference<byte[]> pending = new AtomicReference<>();
    private final Activity activity;

    AttachmentExport(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the decoded bytes, or null when any rule fails. The content length limit is 20971520
     * / 3 * 4 + 4, which is 27962028 characters, a multiple of four as padded Base64 requires.
     */
    static byte[] verify(String name, String content, String digest) {
        // The file name must be safe on common file systems; the content must match its SHA-256 digest.
        if (name == null || name.isEmpty() || name.length() > 255 || !name.equals(name.trim())
                || name.startsWith(".") || name.endsWith(".")
                || name.getBytes(StandardCharsets.UTF_8).length > 255
                || name.matches("(?s).*[\\x00-\\x1f\\x7f-\\x9f\\u2028-\\u202e\\u2066-\\u2069/\\\\:*?\"<>|].*")
                || name.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?")
                || content == null || content.length() > MAX / 3 * 4 + 4 || content.length() % 4 != 0
                || digest == null || !digest.matches("[0-9a-f]{64}")) return null;
        try {
            byte[] bytes = Base64.getDecoder().decode(content);
            // The length limit on the text allows a few bytes above MAX after decoding, so the
            // size is checked again.
            if (bytes.length > MAX) return null;
            byte[] expected = new byte[32];
            for (int i = 0; i < expected.length; i++) {
                // Each pair of hex digits becomes one byte, for example "ff" gives 255, stored as
                // (byte) -1.
                expected[i] = (byte) Integer.parseInt(digest.substring(i * 2, i * 2 + 2), 16);
            }
            return MessageDigest.isEqual(expected, MessageDigest.getInstance("SHA-256").digest(bytes)) ? bytes : null;
        } catch (Exception e) {
            return null;
        }
    }

    boolean begin(String name, String content, String digest) {
        // The early check skips decoding while an export is pending, and compareAndSet settles
        // races between threads.
        if (pending.get() != null) return false;
        byte[] bytes = verify(name, content, digest);
        if (bytes == null || !pending.compareAndSet(null, bytes)) return false;
        activity.runOnUiThread(() -> {
            // The identity check skips the picker if the export was cleared or replaced before
            // this ran.
            if (activity.isDestroyed() || activity.isFinishing() || pending.get() != bytes) return;
            try {
                activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                        .putExtra(Intent.EXTRA_TITLE, name), REQUEST);
            } catch (RuntimeException error) {
                clear();
                toast("无法打开系统文件选择器");
            }
        });
        // True means the picker was queued, not that it opened.
        return true;
    }

    void clear() {
        pending.set(null);
    }

    void finish(int result, Intent data) {
        // getAndSet consumes the bytes, so a repeated result cannot write twice.
        byte[] bytes = pending.getAndSet(null);
        Uri target = data == null ? null : data.getData();
        if (bytes == null || result != Activity.RESULT_OK || target == null
                || !"content".equals(target.getScheme())) {
            toast("已取消另存");
            return;
        }
        new Thread(() -> {
            // "wt" truncates an existing document before writing.
            try (OutputStream out = activity.getContentResolver().openOutputStream(target, "wt")) {
                if (out == null) throw new IOException();
                out.write(bytes);
            } catch (IOException | RuntimeException error) {
                toast("写入失败，请检查存储空间和位置权限");
                return;
            }
            toast("附件已保存");
        }, "HelmSaveAttachment").start();
    }

    private void toast(String message) {
        // Posting to the UI thread lets the writer thread show messages.
        activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show());
    }
}
