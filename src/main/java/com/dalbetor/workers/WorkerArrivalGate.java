/*
 * Turns each location fix plus a list of destinations into at most one arrival suggestion per
 * call. evaluate checks the fix and the targets, puts targets within RADIUS_METERS into groups by
 * rounded coordinates, and tracks how long each group has stayed nearby. It returns a notifying
 * Evaluation for the first group whose dwell is due and that is not held by snooze or cooldown.
 * The dwell, alerted and snoozed maps, current and lastElapsedMillis are shared by every public
 * method, and each of those methods synchronizes on the instance. snooze acts on the suggestion
 * that evaluate left behind, and a timestamp that goes backwards in either method wipes all state.
 */
package com.dalbetor.workers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Pure stationary-arrival policy for the Worker locator.
 *
 * Timing values are elapsed-time milliseconds. This class decides only whether
 * a nearby destination has been sampled long enough to suggest an arrival, and
 * keeps its alert, snooze and dwell state in memory.
 */
public final class WorkerArrivalGate {
    public static final double RADIUS_METERS = 150.0;
    public static final double MAX_ACCURACY_METERS = 100.0;
    public static final double MAX_SPEED_METERS_PER_SECOND = 2.5;
    /**
     * A group qualifies only when this much elapsed time separates its first nearby fix from the
     * current one, and only after at least two fixes with distinct timestamps.
     */
    public static final long DWELL_MILLIS = 45_000L;
    public static final long COOLDOWN_MILLIS = 30L * 60_000L;
    public static final long SNOOZE_MILLIS = 15L * 60_000L;

    /**
     * A longer target list is treated as invalid input rather than truncated.
     */
    private static final int MAX_TARGETS = 100;
    private static final double EARTH_RADIUS_METERS = 6_371_000.0;

    public static final class Target {
        public final String serviceId;
        public final double latitude;
        public final double longitude;

        public Target(String serviceId, double latitude, double longitude) {
            this.serviceId = serviceId;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static final class Suggestion {
        public final String group;
        public final List<String> serviceIds;

        /**
         * The ids come from a TreeSet, so the list holds them in ascending string order.
         */
        private Suggestion(String group, Set<String> serviceIds) {
            this.group = group;
            this.serviceIds = Collections.unmodifiableList(new ArrayList<>(serviceIds));
        }
    }

    public static final class Evaluation {
        public final Suggestion suggestion;
        public final boolean notify;

        private Evaluation(Suggestion suggestion, boolean notify) {
            this.suggestion = suggestion;
            this.notify = notify;
        }
    }

    /**
     * firstAt stays fixed, while lastAt and distinctFixes advance only on strictly later
     * timestamps, so repeating the same fix never counts as extra evidence.
     */
    private static final class Dwell {
        final long firstAt;
        long lastAt;
        int distinctFixes = 1;

        Dwell(long at) {
            firstAt = at;
            lastAt = at;
        }

        void observe(long at) {
            if (at <= lastAt) return;
            distinctFixes++;
            lastAt = at;
        }
    }

    private final Map<String, Dwell> dwell = new HashMap<>();
    /**
     * Elapsed time of the last notification per group, used for the cooldown; it survives invalid
     * fixes and is emptied only by clear() or removed for a group by snooze.
     */
    private final Map<String, Long> alerted = new HashMap<>();
    private final Map<String, Long> snoozed = new HashMap<>();
    private Suggestion current;
    /**
     * -1 means no timestamp has been accepted yet, so the regression checks are skipped.
     */
    private long lastElapsedMillis = -1L;

    public synchronized Evaluation evaluate(
        long elapsedMillis,
        double latitude,
        double longitude,
        double accuracyMeters,
        double speedMetersPerSecond,
        List<Target> targets
    ) {
        // A negative or backwards timestamp makes every stored time meaningless, so cooldowns and
        // snoozes are dropped along with the dwell state.
        if (elapsedMillis < 0L || (lastElapsedMillis >= 0L && elapsedMillis < lastElapsedMillis)) {
            clear();
            return new Evaluation(null, false);
        }
        lastElapsedMillis = elapsedMillis;

        // A poor, fast or malformed fix only breaks dwell continuity; alert and snooze history are
        // kept.
        if (
            !coordinate(latitude, longitude)
            || !finite(accuracyMeters)
            || accuracyMeters < 0.0
            || accuracyMeters > MAX_ACCURACY_METERS
            || !finite(speedMetersPerSecond)
            || speedMetersPerSecond < 0.0
            || speedMetersPerSecond > MAX_SPEED_METERS_PER_SECOND
            || targets == null
            || targets.size() > MAX_TARGETS
        ) {
            clearDwellAndSuggestion();
            return new Evaluation(null, false);
        }

        Map<String, Set<String>> nearby = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        for (Target target : targets) {
            // One bad or duplicate target rejects the whole list instead of being skipped.
            if (
                target == null
                || target.serviceId == null
                || target.serviceId.trim().isEmpty()
                || target.serviceId.length() > 100
                || !coordinate(target.latitude, target.longitude)
                || !seen.add(target.serviceId)
            ) {
                clearDwellAndSuggestion();
                return new Evaluation(null, false);
            }

            double distance = distanceMeters(
                latitude,
                longitude,
                target.latitude,
                target.longitude
            );
            if (distance > RADIUS_METERS) continue;
            // Example: a target at 40.41678, -3.70379 gives the key 404168:-37038, so targets that
            // round to the same ten-thousandth of a degree share one group.
            String group = group(target.latitude, target.longitude);
            Set<String> ids = nearby.get(group);
            if (ids == null) {
                ids = new TreeSet<>();
                nearby.put(group, ids);
            }
            ids.add(target.serviceId);
        }

        // Groups that have left the radius lose their dwell, so coming back restarts the 45 s
        // wait.
        dwell.keySet().retainAll(nearby.keySet());
        // Shrinks the standing suggestion to the ids still nearby in its group, and drops it once
        // none remain.
        if (current != null) {
            Set<String> currentNearby = nearby.get(current.group);
            Set<String> retained = new TreeSet<>(current.serviceIds);
            if (currentNearby == null) {
                retained.clear();
            } else {
                retained.retainAll(currentNearby);
            }
            current = retained.isEmpty() ? null : new Suggestion(current.group, retained);
        }

        // Evaluate every currently eligible destination independently so a due
        // dwell cannot be hidden behind an active cooldown/snooze on a map-order
        // predecessor. At most one group is returned/notified per tick, in
        // deterministic group order.
        for (Map.Entry<String, Set<String>> candidate : nearby.entrySet()) {
            String group = candidate.getKey();
            Dwell state = dwell.get(group);
            // The first sighting only starts the clock and can never notify on the same call.
            if (state == null) {
                dwell.put(group, new Dwell(elapsedMillis));
                continue;
            }
            state.observe(elapsedMillis);
            // Example: a group first seen at 10000 ms and seen again at 40000 ms is still 15000 ms
            // short, and a fix at 55000 ms qualifies.
            if (
                state.distinctFixes < 2
                || elapsedMillis - state.firstAt < DWELL_MILLIS
            ) {
                continue;
            }
            // Snooze and cooldown are checked per group, so a held group lets later groups in key
            // order be tried on the same call.
            Long suppressedUntil = snoozed.get(group);
            if (suppressedUntil != null && elapsedMillis < suppressedUntil) continue;
            Long lastAlert = alerted.get(group);
            if (
                lastAlert != null &&
                elapsedMillis - lastAlert < COOLDOWN_MILLIS
            ) {
                continue;
            }

            current = new Suggestion(group, candidate.getValue());
            alerted.put(group, elapsedMillis);
            // A new alert discards the group's expired snooze entry.
            snoozed.remove(group);
            return new Evaluation(current, true);
        }

        return new Evaluation(current, false);
    }

    public synchronized void snooze(long elapsedMillis) {
        if (current == null) return;
        // The upper bound keeps elapsedMillis + SNOOZE_MILLIS from overflowing.
        if (
            elapsedMillis < 0L
            || (lastElapsedMillis >= 0L && elapsedMillis < lastElapsedMillis)
            || elapsedMillis > Long.MAX_VALUE - SNOOZE_MILLIS
        ) {
            clear();
            return;
        }
        lastElapsedMillis = elapsedMillis;
        String group = current.group;
        snoozed.put(group, elapsedMillis + SNOOZE_MILLIS);
        // With the alert record removed, only the snooze, and not the cooldown, decides when this
        // group can notify again.
        alerted.remove(group);
        current = null;
    }

    public synchronized Suggestion currentSuggestion() {
        return current;
    }

    public synchronized void clear() {
        clearDwellAndSuggestion();
        alerted.clear();
        snoozed.clear();
        lastElapsedMillis = -1L;
    }

    private void clearDwellAndSuggestion() {
        dwell.clear();
        current = null;
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static boolean coordinate(double latitude, double longitude) {
        return (
            finite(latitude) &&
            finite(longitude) &&
            latitude >= -90.0 &&
            latitude <= 90.0 &&
            longitude >= -180.0 &&
            longitude <= 180.0
        );
    }

    /**
     * Each coordinate is scaled by 10000 and rounded, and Math.round rounds halves upward, so
     * -37037.5 becomes -37037.
     */
    public static String group(double latitude, double longitude) {
        return (
            Math.round(latitude * 10_000.0) +
            ":" +
            Math.round(longitude * 10_000.0)
        );
    }

    private static double distanceMeters(
        double latitude,
        double longitude,
        double otherLatitude,
        double otherLongitude
    ) {
        double dLat = Math.toRadians(otherLatitude - latitude);
        double dLng = Math.toRadians(otherLongitude - longitude);
        double sinLat = Math.sin(dLat / 2.0);
        double sinLng = Math.sin(dLng / 2.0);
        double h =
            sinLat * sinLat +
            Math.cos(Math.toRadians(latitude)) *
                Math.cos(Math.toRadians(otherLatitude)) *
                sinLng *
                sinLng;
        // Haversine distance; clamping h to [0, 1] keeps rounding error from pushing asin outside
        // its domain.
        return (
            2.0 *
            EARTH_RADIUS_METERS *
            Math.asin(Math.sqrt(Math.max(0.0, Math.min(1.0, h))))
        );
    }
}
