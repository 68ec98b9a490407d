/*
 * Exercises ReminderBatch without Android: how the acknowledgment history trims, how reconcile
 * picks notices to show and close, which server rows Overview accepts, and how Snapshots orders
 * page tickets against background loads.
 */
package com.syritix.helm.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ReminderBatchTest {
  @Test
  public void historyEvictsOldestOnlyWhenNotIterating() {
    Set<String> known = new LinkedHashSet<>();
    // 2048 entries, then one more, shows where trimming starts.
    for (int i = 0; i < 2048; i++) known.add("f" + i);
    assertTrue(ReminderBatch.acknowledge(known, true, "new1"));
    assertEquals(2049, known.size());
    assertTrue(ReminderBatch.acknowledge(known, false, "new2"));
    // Acknowledging with false trims back to 2048, removing f0 and f1, the two oldest.
    assertEquals(2048, known.size());
    assertFalse(known.contains("f0"));
    assertFalse(known.contains("f1"));
    // live returns false for a known fingerprint, and for a new one whose show callback fails.
    assertFalse(ReminderBatch.live(known, false, "new2", "approval", (f, s) -> true));
    assertFalse(ReminderBatch.live(known, false, "new3", "approval", (f, s) -> false));
  }

  @Test
  public void reconcileShowsAtMostSixAndClosesWhatIsNoLongerReady() {
    Set<String> known = new LinkedHashSet<>(), shown = new LinkedHashSet<>(Set.of("old"));
    Map<String, String> ready = new LinkedHashMap<>();
    for (int i = 0; i < 8; i++) ready.put("f" + i, "approval");
    List<String> closed = new ArrayList<>();
    ReminderBatch.reconcile(known, shown, Set.of("old", "kept"), Set.of("old"), ready,
        closed::add, (f, s) -> !f.equals("f1"));
    assertEquals(List.of("old"), closed);
    assertEquals(Set.of("f0", "f2", "f3", "f4", "f5", "f6"), shown);
    assertTrue(known.containsAll(Set.of("old", "kept")));
    assertFalse(known.contains("f7"));
  }

  @Test
  public void overviewRefusesMalformedAndConflictingRows() {
    ReminderBatch.Overview overview = new ReminderBatch.Overview();
    String f = "a".repeat(64);
    // Refused rows: an uppercase fingerprint, a blank taskId, a 65-character taskId, an unknown
    // state and a non-string state.
    assertFalse(overview.add("A".repeat(64), "approval", "t"));
    assertFalse(overview.add(f, "approval", " "));
    assertFalse(overview.add(f, "approval", "t".repeat(65)));
    assertFalse(overview.add(f, "paused", "t"));
    assertFalse(overview.add(f, 1, "t"));
    assertTrue(overview.add(f, "approval", "t"));
    // An identical repeat is accepted, but the same fingerprint with another state is refused. A
    // running row is accepted yet stays out of pending.
    assertTrue(overview.add(f, "approval", "t"));
    assertFalse(overview.add(f, "question", "t"));
    assertTrue(overview.add("b".repeat(64), "running", "t"));
    assertEquals(Map.of(f, "approval"), overview.pending);
  }

  @Test
  public void snapshotsApplyOnlyNewerLoads() {
    ReminderBatch.Snapshots snapshots = new ReminderBatch.Snapshots();
    int stale = snapshots.beginPage(Set.of("x"));
    int page = snapshots.beginPage(Set.of("y"));
    // A ticket superseded by a newer beginPage finishes as null, and so does a page ticket once a
    // later start() has begun a load.
    assertNull(snapshots.finishPage(stale));
    long load = snapshots.start();
    assertTrue(snapshots.accept(load));
    assertNull(snapshots.finishPage(page));
    assertEquals(Set.of("z"), snapshots.finishPage(snapshots.beginPage(Set.of("z"))));
    long earlier = snapshots.start();
    snapshots.reset();
    // After reset, a load started earlier is no longer accepted.
    assertFalse(snapshots.accept(earlier));
  }
}
