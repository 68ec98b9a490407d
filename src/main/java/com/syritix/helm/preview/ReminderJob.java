/*
 * Posts reminders for the page and checks the Helm server for them in the background. The known,
 * shown and background-posted ("closable") fingerprint sets, the enabled flag, the session's token
 * hash and the page's auth live in this job's own preferences; one ReminderBatch.Snapshots orders
 * page snapshots against background loads, so an older result never replaces a newer one. The
 * periodic job GETs <server>/api/mobile/reminders and hands the rows to ReminderBatch.reconcile.
 */
package com.syritix.helm.preview;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method that reads or changes snapshots or the saved sets runs under the ReminderJob.class
 * lock, through static synchronized or the block in onStartJob, so page snapshots and background
 * loads are ordered against one another.
 */
public final class ReminderJob extends JobService {
    /**
     * JobScheduler id for the periodic check; configure schedules under it, and off and disable
     * cancel by the same id.
     */
    private static final int JOB = 1;
    /**
     * Fifteen minutes, the shortest period JobScheduler allows.
     */
    private static final long PERIOD = 900_000;
    /**
     * 1 << 20 is 1,048,576 bytes; load aborts as soon as the bytes read so far exceed it.
     */
    private static final int MAX_BODY = 1 << 20;
    private static final ReminderBatch.Snapshots snapshots = new ReminderBatch.Snapshots();

    /**
     * Holds enabled, tokenHash, auth and the known, shown and closable sets, each set saved as a
     * JSON array string.
     */
    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("helm.reminders", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]", an empty set. Malformed JSON keeps whatever entries were read
     * before the failure. LinkedHashSet keeps the saved order, so writing back through new
     * JSONArray(set) preserves it.
     */
    private static Set<String> set(SharedPreferences state, String name) {
        Set<String> values = new LinkedHashSet<>();
        try {
            JSONArray saved = new JSONArray(state.getString(name, "[]"));
            for (int i = 0; i < saved.length(); i++) values.add(saved.getString(i));
        } catch (JSONException ignored) {
        }
        return values;
    }

    /**
     * Tags of this app's posted notices; every notice is posted with id 1 and its event id as tag.
     */
    private static Set<String> active(Context context) {
        Set<String> tags = new LinkedHashSet<>();
        for (StatusBarNotification notice : context.getSystemService(NotificationManager.class)
                .getActiveNotifications()) {
            // Notices with another id, or with no tag, are skipped.
            if (notice.getId() == 1 && notice.getTag() != null) tags.add(notice.getTag());
        }
        return tags;
    }

    /**
     * Cancels the job, then clears every key in this job's preferences, including known, shown,
     * closable, tokenHash and auth. Resetting snapshots makes snapshots.accept refuse any
     * background load started earlier, so its result cannot be applied afterwards.
     */
    private static synchronized void off(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB);
        state(context).edit().clear().commit();
        snapshots.reset();
    }

    static synchronized boolean replaceSession(Context context, SessionVault vault, String tokenHash,
            String serverUrl) {
        // same holds only when serverUrl is non-empty and the vault already maps this tokenHash to
        // that exact server; vault.read returns "" for an unknown or null hash. Saving the
        // identical session keeps the reminder state. A new hash, another server or a sign-out
        // (empty URL) first wipes it through off.
        boolean same = serverUrl != null && !serverUrl.isEmpty() && vault.read(tokenHash).equals(serverUrl);
        if (!same) off(context);
        return vault.replace(tokenHash, serverUrl);
    }

    static synchronized boolean enabled(Context context) {
        return state(context).getBoolean("enabled", false);
    }

    /**
     * Even a request to disable needs a vault session for tokenHash. Enabling fails if the app
     * cannot post notifications. The periodic job only needs some network.
     */
    static synchronized boolean configure(Context context, String tokenHash, boolean enabled) {
        if (new SessionVault(context).read(tokenHash).isEmpty()) return false;
        if (!enabled) return disable(context);
        if (!context.getSystemService(NotificationManager.class).areNotificationsEnabled()) return false;
        JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, ReminderJob.class))
                .setPeriodic(PERIOD).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
        // && short-circuits, so enabled and tokenHash are written only after the job is scheduled;
        // a failed schedule leaves the preferences untouched.
        return context.getSystemService(JobScheduler.class).schedule(job) == JobScheduler.RESULT_SUCCESS
                && state(context).edit().putBoolean("enabled", true).putString("tokenHash", tokenHash).commit();
    }

    static synchronized void checkPermission(Activity activity) {
        // Turns background checks off when notifications were blocked while they were enabled.
        if (enabled(activity) && !activity.getSystemService(NotificationManager.class)
                .areNotificationsEnabled()) disable(activity);
    }

    /**
     * Unlike off, this keeps tokenHash and the fingerprint sets and drops only auth. onStartJob
     * then does no work until the flag is set again and finishReminderSnapshot saves a new auth.
     * It has no lock of its own and is called from configure and checkPermission, which hold it.
     */
    private static boolean disable(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB);
        return state(context).edit().putBoolean("enabled", false).remove("auth").commit();
    }

    static synchronized void foreground(Context context, String eventId, String type) {
        Set<String> known = set(state(context), "known");
        // Passes false where apply's background posts pass true to showAlert. known is written
        // back only when live returns true; an already known fingerprint returns false and is not
        // posted again.
        if (ReminderBatch.live(known, false, eventId, type,
                (fingerprint, event) -> WorkspaceActivity.showAlert(context, fingerprint, event, false))) {
            state(context).edit().putString("known", new JSONArray(known).toString()).commit();
        }
    }

    static synchronized int beginReminderSnapshot(Context context) {
        // Records the tags posted right now and returns the ticket that finishReminderSnapshot
        // must present.
        return snapshots.beginPage(active(context));
    }

    static synchronized boolean finishReminderSnapshot(Context context, int ticket, String auth) {
        // auth must be 1 to 4096 characters. It is stored as given and is not checked against the
        // server here.
        if (auth == null || auth.isEmpty() || auth.length() > 4096) return false;
        // null means the ticket is stale, because a newer page snapshot began or a background load
        // started after it, so nothing is saved.
        Set<String> active = snapshots.finishPage(ticket);
        if (active == null) return false;
        Set<String> known = set(state(context), "known");
        // Notices that were already posted when the snapshot began count as seen. Acknowledging
        // with false lets known drop its oldest entries, as ReminderBatchTest shows.
        for (String fingerprint : active) ReminderBatch.acknowledge(known, false, fingerprint);
        return state(context).edit().putString("auth", auth)
                .putString("known", new JSONArray(known).toString()).commit();
    }

    static void dismiss(Context context, String eventId) {
        // Tag plus id 1 matches how every notice is posted, so this closes just that event's
        // notice.
        context.getSystemService(NotificationManager.class).cancel(eventId, 1);
    }

    static void clearNotifications(Context context) {
        // Removes every notice this app has posted but leaves the saved sets untouched.
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    /**
     * Reads the settings and takes a load order under the lock, then fetches on a separate thread
     * without holding it. Returning true tells JobScheduler that work continues until jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Context context = getApplicationContext();
        String server;
        String auth;
        long order;
        synchronized (ReminderJob.class) {
            SharedPreferences state = state(context);
            server = new SessionVault(context).read(state.getString("tokenHash", ""));
            auth = state.getString("auth", "");
            // Returning false reports that nothing is pending for this run.
            if (!state.getBoolean("enabled", false) || server.isEmpty() || auth.isEmpty()) return false;
            // The order is taken in the same locked block as server and auth, so it matches the
            // settings this load uses.
            order = snapshots.start();
        }
        new Thread(() -> {
            try {
                // Any failure is swallowed: a failed load changes no notice and no saved set, and
                // the next periodic run tries again.
                apply(context, order, load(server, auth));
            } catch (IOException | JSONException | RuntimeException ignored) {
            }
            // Reached after success and failure alike. false asks for no early retry.
            jobFinished(params, false);
        }, "Helm-Reminders").start();
        return true;
    }

    /**
     * Returning true asks JobScheduler to reschedule. The worker thread is not interrupted.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    private static ReminderBatch.Overview load(String server, String auth) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/api/mobile/reminders").openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            // Redirects are not followed, so a 3xx reply gets no second request and fails the
            // status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", auth);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                    // Checked after each chunk. A 1,048,577-byte body fails on the chunk that
                    // crosses the limit, while exactly 1,048,576 bytes passes.
                    if (body.size() > MAX_BODY) throw new IOException();
                }
            }
            // The body must be a JSON object with an "items" array; otherwise a JSONException
            // fails the load.
            JSONArray items = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
            ReminderBatch.Overview overview = new ReminderBatch.Overview();
            for (int i = 0; i < items.length(); i++) {
                JSONObject row = items.getJSONObject(i);
                // One refused row fails the whole load, so reconcile never sees a partial list.
                if (!overview.add(row.opt("fingerprint"), row.opt("state"), row.opt("taskId"))) throw new IOException();
            }
            return overview;
        } finally {
            // Runs after success and failure alike.
            connection.disconnect();
        }
    }

    private static synchronized void apply(Context context, long order, ReminderBatch.Overview overview) {
        SharedPreferences state = state(context);
        // Rechecks enabled because disable or off may have run while the network call was in
        // flight. A load whose order snapshots no longer accepts is dropped.
        if (!state.getBoolean("enabled", false) || !snapshots.accept(order)) return;
        Set<String> known = set(state, "known");
        Set<String> shown = set(state, "shown");
        Set<String> closable = set(state, "closable");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The close callback cancels a notice and forgets it as closable. The show callback posts
        // with true, and && records the fingerprint as closable only when showAlert reports the
        // notice posted. In ReminderBatchTest, of eight ready rows, six are shown, and a shown,
        // closable fingerprint that is no longer ready is closed.
        ReminderBatch.reconcile(known, shown, active(context), closable, overview.pending,
                fingerprint -> {
                    manager.cancel(fingerprint, 1);
                    closable.remove(fingerprint);
                },
                (fingerprint, event) -> WorkspaceActivity.showAlert(context, fingerprint, event, true)
                        && closable.add(fingerprint));
        // All three sets are written in one commit, after reconcile and the callbacks have changed
        // them.
        state.edit().putString("known", new JSONArray(known).toString())
                .putString("shown", new JSONArray(shown).toString())
                .putString("closable", new JSONArray(closable).toString()).commit();
    }
}
