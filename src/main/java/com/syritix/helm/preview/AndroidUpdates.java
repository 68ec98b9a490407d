/*
 * Checks a remote release manifest while the activity is in the foreground, downloads and checks a
 * newer package of this app over an unmetered network, and offers to install it. Control runs in a
 * loop: schedule posts tick on the main handler, check runs prepare on UpdateCleanup.worker, and
 * the result is posted back to finish, which updates due, retry and ready and calls schedule
 * again. Schedule then either shows the prompt for a ready release or posts the next tick. The
 * fields shared by these steps are read and written on the main thread. The activity must call
 * resume and pause from its lifecycle, and destroy when it goes away.
 */
package com.syritix.helm.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

final class AndroidUpdates {
    /**
     * Six hours between successful checks.
     */
    private static final long INTERVAL = 21_600_000;
    /**
     * Fifteen minutes, the first delay after a failed check.
     */
    private static final long RETRY = 900_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final WorkspaceActivity activity;
    /**
     * A timed check passes no release, so finish never launches the installer for it.
     */
    private final Runnable tick = () -> check(null);

    /**
     * The first check runs 30 seconds after construction.
     */
    private long due = SystemClock.elapsedRealtime() + 30_000;
    /**
     * The current backoff delay, which doubles after each failure.
     */
    private long retry = RETRY;
    private boolean active;
    private boolean running;
    /**
     * Set while the user is in the install-permission settings screen, so that the dialog's
     * dismissal keeps ready for the return in resume.
     */
    private boolean permissionRequested;
    /**
     * A verified release waiting to be offered in the prompt.
     */
    private UpdateRelease ready;
    private AlertDialog dialog;

    AndroidUpdates(WorkspaceActivity activity) {
        this.activity = activity;
    }

    /**
     * On return from the permission screen without a grant, the release is dropped instead of
     * being offered again.
     */
    void resume() {
        active = true;
        if (permissionRequested) {
            permissionRequested = false;
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                ready = null;
                toast("未获得安装权限，已推迟本次更新。");
            }
        }
        schedule();
    }

    /**
     * A check already running still calls finish, but schedule does nothing while inactive.
     */
    void pause() { active = false; main.removeCallbacks(tick); }
    void destroy() { pause(); if (dialog != null) dialog.dismiss(); }

    private boolean foreground() {
        return active && !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * Removing the callback first keeps at most one tick pending.
     */
    private void schedule() {
        main.removeCallbacks(tick);
        if (!foreground() || running || dialog != null) return;
        if (ready != null && ready.expires > System.currentTimeMillis()) {
            prompt(ready);
            return;
        }
        // An expired download is discarded and checked again right away.
        if (ready != null) { ready = null; due = 0; }
        // An overdue check runs at once instead of using a negative delay.
        main.postDelayed(tick, Math.max(0, due - SystemClock.elapsedRealtime()));
    }

    private void prompt(UpdateRelease release) {
        // The button text and action depend on the permission as it stands when the dialog is
        // built.
        boolean install = activity.getPackageManager().canRequestPackageInstalls();
        String hint = install ? "确认后将打开系统安装界面。"
                : "安装前需要允许司南安装应用，授权后可再次确认。";
        dialog = new AlertDialog.Builder(activity)
                .setTitle("司南 " + release.version + " 已下载")
                .setMessage("已验证更新包。" + hint)
                .setNegativeButton("稍后提醒", null)
                .setPositiveButton(install ? "安装更新" : "去授权", (d, which) -> {
                    if (!foreground()) return;
                    if (install) {
                        // Confirming re-runs check with this release, which verifies the cached
                        // file again without downloading; finish then opens the installer.
                        check(release);
                        return;
                    }
                    try {
                        // This is set before the settings screen opens because the dismiss
                        // listener runs after this click and must keep ready.
                        permissionRequested = true;
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (RuntimeException error) {
                        permissionRequested = false;
                        toast("请在系统设置中允许司南安装应用。");
                    }
                })
                .setOnDismissListener(d -> { dialog = null; if (!permissionRequested) { ready = null; schedule(); } })
                .show();
    }

    private void toast(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }

    private void check(UpdateRelease current) {
        // The running flag stops a second check from overlapping one in progress.
        if (running || !foreground()) return;
        running = true;
        UpdateCleanup.worker.execute(() -> {
            try {
                UpdateRelease next = prepare(current);
                // Prepare returns null when nothing newer is available, and any exception counts
                // as a failure.
                main.post(() -> finish(next, current != null, false));
            } catch (Exception error) {
                main.post(() -> finish(null, current != null, true));
            }
        });
    }

    private void finish(UpdateRelease release, boolean requested, boolean failed) {
        running = false;
        // Failed checks back off exponentially, capped at the regular interval.
        due = SystemClock.elapsedRealtime() + (failed ? retry : INTERVAL);
        // Starting at 15 minutes, consecutive failures wait 15, 30, 60, 120, then 240 minutes, and
        // after that the cap of 360. A success resets the delay to 15 minutes.
        retry = failed ? Math.min(retry * 2, INTERVAL) : RETRY;
        ready = release;
        if (requested && foreground()) {
            // For an install the user asked for, ready is cleared so the prompt does not reopen.
            // The installer opens only for an unexpired release with permission granted.
            ready = null;
            try {
                if (release != null && release.expires > System.currentTimeMillis()
                        && activity.getPackageManager().canRequestPackageInstalls()) {
                    activity.startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE)
                            .setDataAndType(UpdateProvider.uri(release.code), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } else {
                    toast("暂时无法确认更新仍然有效，请稍后重试。");
                }
            } catch (RuntimeException error) {
                toast("无法打开系统安装界面，请检查安装权限。");
            }
        }
        schedule();
    }

    /**
     * Redirects are not followed, so a 3xx response fails the OK check. A body with a declared
     * length above maximum is rejected, and an unknown length of -1 passes. A non-HTTPS URL fails
     * the cast.
     */
    private static HttpsURLConnection connect(String source, Network net, long maximum) throws IOException {
        URL url = new URL(source);
        HttpsURLConnection connection = (HttpsURLConnection)
                (net == null ? url.openConnection() : net.openConnection(url));
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Identity encoding keeps the byte counts equal to the raw body size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > maximum
                    || (connection.getContentEncoding() != null
                            && !"identity".equalsIgnoreCase(connection.getContentEncoding()))) {
                throw new IOException();
            }
            return connection;
        } catch (IOException | RuntimeException error) {
            // The connection is closed before rethrowing, so callers only own connections that
            // passed the checks.
            connection.disconnect();
            throw error;
        }
    }

    private UpdateRelease latest() throws Exception {
        HttpsURLConnection c = connect(BuildConfig.UPDATE_SOURCE, null, UpdateRelease.MAX_MANIFEST);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The length header may be absent, so the 8192-byte cap and a 20-second overall
            // deadline are enforced while reading. The deadline is checked only between reads.
            long deadline = SystemClock.elapsedRealtime() + 20_000;
            for (byte[] data = new byte[4096]; ; ) {
                int read = in.read(data);
                if (read == -1) break;
                if (out.size() + read > UpdateRelease.MAX_MANIFEST || SystemClock.elapsedRealtime() > deadline) throw new IOException();
                out.write(data, 0, read);
            }
            // A failure in UpdateRelease.parse propagates and is treated as a failed check.
            return UpdateRelease.parse(out.toByteArray(), BuildConfig.UPDATE_SOURCE, BuildConfig.UPDATE_KEY);
        } finally { c.disconnect(); }
    }

    private static Signature[] signers(PackageInfo info) {
        // Before API 28 the older signatures field is used. Newer releases use the content
        // signers, and the result is null when signingInfo is missing.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? info.signatures
                : info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
    }

    private void download(UpdateRelease release, File apk) throws Exception {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        Network net = manager.getActiveNetwork();
        NetworkCapabilities caps = net == null ? null : manager.getNetworkCapabilities(net);
        // Packages are only fetched over unmetered networks.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) throw new IOException();
        File partial = new File(apk.getParentFile(), "pending.part");
        // The connection is bound to the network that was checked as unmetered. The body is capped
        // at the size the release declares.
        HttpsURLConnection c = connect(release.url, net, release.size);
        try {
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(partial)) {
                // Any exception from verify aborts the copy before the rename.
                release.verify(in, out);
                out.getFD().sync();
            }
            // The file is synced and then renamed, so the final apk name only appears for a
            // complete copy. The finally block deletes the partial file, which does nothing after
            // a successful rename.
            if (!partial.renameTo(apk)) throw new IOException();
        } finally {
            c.disconnect();
            partial.delete();
        }
    }

    private UpdateRelease prepare(UpdateRelease current) throws Exception {
        PackageManager packages = activity.getPackageManager();
        int options = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNING_CERTIFICATES;
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), options);
        UpdateRelease release = latest();
        File directory = UpdateCleanup.directory(activity);
        SharedPreferences state = activity.getSharedPreferences("helm.package-update", Context.MODE_PRIVATE);
        // Example: with an accepted code of 12 and digest D, a manifest giving 11, or 12 with
        // another digest, fails. Giving 12 with D proceeds, and giving 13 is recorded before the
        // download.
        int accepted = state.getInt("code", 0);
        // Reject rollbacks and a changed package for an already accepted version code.
        if (release.code < accepted || (release.code == accepted
                && !release.sha256.equals(state.getString("digest", "")))) {
            throw new GeneralSecurityException();
        }
        // A version that is not newer than the installed one returns before anything is recorded.
        if (release.code <= UpdateCleanup.code(installed)) return null;
        if (release.code > accepted && !state.edit()
                .putInt("code", release.code).putString("digest", release.sha256).commit()) {
            throw new IOException();
        }
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        // The directory is cleaned with the previous version code, for example 12 when preparing
        // 13.
        UpdateCleanup.clean(directory, release.code - 1L);
        // An install request must match the package in the manifest that was just fetched.
        if (current != null && !current.samePackage(release)) throw new GeneralSecurityException();
        File apk = new File(directory, release.code + ".apk");
        if (!apk.isFile()) {
            // A requested install never downloads, so a missing file fails the request.
            if (current != null) throw new IOException();
            download(release, apk);
        } else {
            try (InputStream in = new FileInputStream(apk)) {
                // A cached file is verified on every check and deleted if verification throws, so
                // the next check downloads it again.
                release.verify(in, null);
            } catch (Exception error) {
                apk.delete();
                throw error;
            }
        }
        PackageInfo candidate = packages.getPackageArchiveInfo(apk.getPath(), options);
        Signature[] installedSigners = signers(installed);
        // The package name, version name and code must match. The installed signer set must be
        // non-empty and equal to the candidate's, with Arrays.equals also comparing order. The
        // release must not be expired.
        if (candidate == null || !installed.packageName.equals(candidate.packageName)
                || !release.version.equals(candidate.versionName)
                || release.code != UpdateCleanup.code(candidate)
                || installedSigners == null || installedSigners.length == 0
                || !Arrays.equals(installedSigners, signers(candidate))
                || release.expires <= System.currentTimeMillis()) {
            apk.delete();
            throw new GeneralSecurityException();
        }
        return release;
    }
}
