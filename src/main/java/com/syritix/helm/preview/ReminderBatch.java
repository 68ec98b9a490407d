/*
 * Decides which notice fingerprints may be shown, using a known set of fingerprints already
 * handled and a shown set held to six. live and acknowledge admit one fingerprint at a time, and
 * reconcile syncs both sets against active notices and ready candidates. Overview validates
 * incoming rows and collects those that await a decision. Snapshots numbers loads so an older
 * result cannot replace a newer one.
 */
package com.syritix.helm.preview;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

final class ReminderBatch {
    private static final int HISTORY_LIMIT = 2048;

    private ReminderBatch() {}

    /**
     * True only for a fingerprint that is not yet known and passes satisfied, and it then records
     * that fingerprint as known.
     */
    static boolean live(Set<String> known, boolean iterating, String fingerprint, String summary,
            BiPredicate<String, String> satisfied) {
        return !known.contains(fingerprint) && satisfied.test(fingerprint, summary)
            && acknowledge(known, iterating, fingerprint);
    }

    static boolean acknowledge(Set<String> known, boolean iterating, String fingerprint) {
        if (known.contains(fingerprint)) return false;
        // When iterating is false, elements are removed from the front of the set's iteration
        // order until fewer than 2048 remain; when it is true, nothing is evicted.
        if (!iterating) {
            while (known.size() >= HISTORY_LIMIT) known.remove(known.iterator().next());
        }
        return known.add(fingerprint);
    }

    static void reconcile(Set<String> known, Set<String> shown, Set<String> active,
            Set<String> closableNotices, Map<String, String> ready,
            Consumer<String> close, BiPredicate<String, String> satisfied) {
        shown.retainAll(active);
        for (String fingerprint : active) {
            // An active closable notice with no ready candidate is closed through the callback and
            // leaves shown, and every active fingerprint is marked known either way.
            if (!ready.containsKey(fingerprint) && closableNotices.contains(fingerprint)) {
                close.accept(fingerprint);
                shown.remove(fingerprint);
            }
            known.add(fingerprint);
        }
        for (Map.Entry<String, String> candidate : ready.entrySet()) {
            // Scans ready in its own order, adding new passing fingerprints until shown holds six.
            if (shown.size() >= 6) break;
            String fingerprint = candidate.getKey();
            if (!known.contains(fingerprint) && satisfied.test(fingerprint, candidate.getValue())) {
                known.add(fingerprint);
                shown.add(fingerprint);
            }
        }
        // Once past 2048 entries, only closable fingerprints that are neither ready nor active are
        // forgotten, so known may stay above the limit.
        if (known.size() > HISTORY_LIMIT) {
            known.removeIf(fingerprint -> closableNotices.contains(fingerprint)
                && !ready.containsKey(fingerprint) && !active.contains(fingerprint));
        }
    }

    static final class Overview {
        private final Map<String, String> identities = new LinkedHashMap<>();
        final Map<String, String> pending = new LinkedHashMap<>();

        boolean add(Object fingerprintValue, Object stateValue, Object taskIdValue) {
            if (!(fingerprintValue instanceof String fingerprint) || !(stateValue instanceof String state)
                || !(taskIdValue instanceof String taskId)) return false;
            // Fingerprints must be 64 lowercase hex characters, and task ids must be non-blank and
            // at most 64 characters.
            if (!fingerprint.matches("[a-f0-9]{64}") || taskId.trim().isEmpty() || taskId.length() > 64) return false;
            boolean needsDecision = "approval".equals(state) || "question".equals(state);
            if (!needsDecision && !"running".equals(state)
                && !"completed".equals(state) && !"failed".equals(state)) return false;
            String identity = state + ":" + taskId;
            String previous = identities.putIfAbsent(fingerprint, identity);
            // The first state:taskId given for a fingerprint wins: a differing repeat is rejected,
            // and an exact repeat is accepted again.
            if (previous != null && !previous.equals(identity)) return false;
            // Only approval and question rows enter pending, in first-insertion order.
            if (needsDecision) pending.put(fingerprint, state);
            return true;
        }
    }

    /**
     * Orders loads with one increasing counter: each load takes a number from start(), and
     * accept() applies only numbers above the last applied one.
     */
    static final class Snapshots {
        private long applied;
        private long pageOrder;
        private long sequence;
        private int ticket;
        private Set<String> before;

        long start() { return ++sequence; }
        boolean accept(long order) {
            if (order <= applied) return false;
            applied = order;
            return true;
        }
        int beginPage(Set<String> active) {
            pageOrder = start();
            before = active;
            // Tickets wrap from Integer.MAX_VALUE back to 1, and only the latest page's ticket can
            // finish it.
            ticket = ticket == Integer.MAX_VALUE ? 1 : ticket + 1;
            return ticket;
        }
        Set<String> finishPage(int token) {
            if (token != ticket || before == null) return null;
            Set<String> active = before;
            before = null;
            // The saved set is returned only if no newer load was applied since beginPage; page
            // order 5 followed by an accepted order 6 returns null.
            return accept(pageOrder) ? active : null;
        }
        void reset() {
            before = null;
            // Drops any open page and marks a fresh number as applied, so every order handed out
            // earlier is rejected.
            applied = start();
        }
    }
}
