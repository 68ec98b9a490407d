/*
 * Checks reminder notices end to end in Robolectric: page-driven notify posts and the tapped
 * notice's return to the page, then background checks against a stub Helm server. Those tests save
 * a session, enable the job, finish a page snapshot, and run ReminderJob directly to see which
 * tagged notices are posted or closed as the server's rows change.
 */
package com.syritix.helm.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.service.notification.StatusBarNotification;

import com.syritix.helm.stubs.HelmServer;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
  static final String F1 = "a".repeat(64), F2 = "b".repeat(64);

  @Test
  public void notifiesOnceAndHandsTheTappedNoticeToThePage() {
    Workspace workspace = Workspace.open();
    WorkspaceActivity.NativeBridge helm = workspace.bridge("HelmNative");
    NotificationManager manager = workspace.activity.getSystemService(NotificationManager.class);
    ShadowNotificationManager notices = shadowOf(manager);

    helm.notify("e1", "approval");
    assertEquals(1, notices.size());
    Notification notice = notices.getNotification("e1", 1);
    assertEquals("司南 · 等待审批", notice.extras.getString(Notification.EXTRA_TITLE));
    manager.cancelAll();
    // After cancelAll, e1 is still known, so it is not posted again; an unknown type posts nothing
    // either.
    helm.notify("e1", "approval");
    helm.notify("e2", "unknown");
    assertEquals(0, notices.size());

    workspace.controller.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
    // Delivering the tapped notice's intent hands e1 to the page once; the next call gets "".
    assertEquals("e1", helm.takeNotification());
    assertEquals("", helm.takeNotification());
  }

  @Test
  public void backgroundChecksPostAndCloseCatchUpNotices() throws Exception {
    Workspace workspace = Workspace.open();
    WorkspaceActivity.NativeBridge helm = workspace.bridge("HelmNative");
    NotificationManager manager = workspace.activity.getSystemService(NotificationManager.class);
    try (HelmServer server = new HelmServer(0, "Bearer page",
        "[" + row(F1, "approval", "t1") + "," + row(F2, "question", "t2") + ","
            + row("c".repeat(64), "running", "t3") + "]")) {
      assertTrue(helm.saveSession(SessionTest.HASH, server.url()));
      assertTrue(helm.setBackgroundChecks(SessionTest.HASH, true));
      assertTrue(helm.backgroundChecks());
      assertEquals(1, workspace.activity.getSystemService(JobScheduler.class).getAllPendingJobs().size());
      // With nothing posted, this snapshot only saves the page's auth.
      assertTrue(helm.finishReminderSnapshot(helm.beginReminderSnapshot(), "Bearer page"));

      runJob();
      // The two waiting rows are posted with the catch-up title; the running row is not.
      assertEquals(Set.of(F1, F2), tags(manager));
      for (StatusBarNotification notice : manager.getActiveNotifications())
        assertEquals("司南 · 定时补收", notice.getNotification().extras.getString(Notification.EXTRA_TITLE));

      server.rows("[" + row(F1, "approval", "t1") + "]");
      runJob();
      // F2 left the server's list, so its background notice is closed.
      assertEquals(Set.of(F1), tags(manager));

      server.rows("[]");
      assertTrue(helm.finishReminderSnapshot(helm.beginReminderSnapshot(), "Bearer wrong"));
      runJob();
      // With the other auth stored, an empty list still leaves F1 posted, so that run changed
      // nothing.
      assertEquals(Set.of(F1), tags(manager));
    }
  }

  private static String row(String fingerprint, String state, String taskId) {
    return "{\"fingerprint\":\"" + fingerprint + "\",\"state\":\"" + state + "\",\"taskId\":\"" + taskId + "\"}";
  }

  private static Set<String> tags(NotificationManager manager) {
    Set<String> tags = new TreeSet<>();
    for (StatusBarNotification notice : manager.getActiveNotifications()) tags.add(notice.getTag());
    return tags;
  }

  private static void runJob() {
    ReminderJob job = Robolectric.setupService(ReminderJob.class);
    // null params work because onStartJob only passes them on to jobFinished. The wait is needed
    // because the load runs on its own thread.
    assertTrue(job.onStartJob(null));
    Workspace.await(() -> shadowOf(job).getIsJobFinished());
  }
}
