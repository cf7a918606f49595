/*
 * Unit tests of the rules behind location sharing, run without the app. They cover the arrival
 * gate's dwell, cooldown, snooze and resets, and the motion policy's switch between 60_000 and
 * 180_000 intervals. They also cover the lease window's remaining time and deadline checks, and
 * WorkerLocationTime's parsing and formatting. All times are plain numbers chosen by the test, so
 * each boundary is hit exactly.
 */
package com.dalbetor.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules that location sharing rests on, each branch once. */
public class WorkerLocationRulesTest {
    private static final double LAT = 40.41678, LNG = -3.70379;
    /**
     * Two targets about 0.1 m apart, listed b before a, so the suggestion's id order shows
     * sorting.
     */
    private static final List<WorkerArrivalGate.Target> HERE = Arrays.asList(
        new WorkerArrivalGate.Target("b", LAT, LNG), new WorkerArrivalGate.Target("a", LAT + 0.000001, LNG));
    private final WorkerArrivalGate gate = new WorkerArrivalGate();

    private boolean notifies(long at) {
        return notifies(at, 10, 0, HERE);
    }

    private boolean notifies(long at, double accuracy, double speed, List<WorkerArrivalGate.Target> targets) {
        return gate.evaluate(at, LAT, LNG, accuracy, speed, targets).notify;
    }

    @Test
    public void arrivalNeedsADwellThenWaitsOutCooldownAndSnooze() {
        // The first fix at 10_000 starts the dwell; 54_999 is 1 ms short of 45 seconds and 55_000
        // notifies.
        assertFalse(notifies(10_000));
        assertFalse(notifies(54_999));
        assertTrue(notifies(55_000));
        WorkerArrivalGate.Suggestion suggestion = gate.currentSuggestion();
        // The group is the fix scaled by 10_000 and rounded: 40.41678 gives 404168 and -3.70379
        // gives -37038.
        assertEquals("404168:-37038", suggestion.group);
        assertEquals(Arrays.asList("a", "b"), suggestion.serviceIds);
        // After a notification the next one needs COOLDOWN_MILLIS. Snooze clears the suggestion
        // and holds notifications until SNOOZE_MILLIS after the snooze time, inclusive.
        long cooled = 55_000 + WorkerArrivalGate.COOLDOWN_MILLIS;
        assertFalse(notifies(cooled - 1));
        assertTrue(notifies(cooled));
        gate.snooze(cooled + 1);
        assertNull(gate.currentSuggestion());
        assertFalse(notifies(cooled + WorkerArrivalGate.SNOOZE_MILLIS));
        assertTrue(notifies(cooled + 1 + WorkerArrivalGate.SNOOZE_MILLIS));
    }

    @Test
    public void arrivalRestartsItsDwellOnABadFixTargetListOrDistance() {
        List<WorkerArrivalGate.Target> tooMany = new ArrayList<>(Collections.nCopies(101, null));
        for (int i = 0; i < 101; i++) tooMany.set(i, new WorkerArrivalGate.Target("s" + i, LAT, LNG));
        // Bad lists: null, 101 targets, a duplicate id, a blank id, and one target about 155 m
        // north of the fix.
        List<List<WorkerArrivalGate.Target>> badTargets = Arrays.asList(null, tooMany,
            Arrays.asList(HERE.get(0), HERE.get(0)), Arrays.asList(new WorkerArrivalGate.Target(" ", LAT, LNG)),
            Arrays.asList(new WorkerArrivalGate.Target("far", LAT + 0.0014, LNG)));
        // A bad input between good fixes at 0 and 50_000 must restart the dwell; otherwise 50_000,
        // past 45 seconds, would notify.
        for (List<WorkerArrivalGate.Target> targets : badTargets) {
            assertFalse(notifies(0));
            assertFalse(notifies(30_000, 10, 0, targets));
            assertFalse(notifies(50_000));
            gate.clear();
        }
        // Accuracy 101 or -1, and speed 2.6 or NaN, each count as a bad fix.
        double[][] badFixes = {{101, 0}, {-1, 0}, {10, 2.6}, {10, Double.NaN}};
        for (double[] fix : badFixes) {
            assertFalse(notifies(0));
            assertFalse(notifies(30_000, fix[0], fix[1], HERE));
            assertFalse(notifies(50_000));
            gate.clear();
        }
        // The radius, accuracy and speed limits themselves still count.
        assertFalse(gate.evaluate(0, LAT + 0.0013, LNG, 100, 2.5, HERE).notify);
        // 0.0013 degrees is about 145 m north, which is still inside the radius at accuracy 100
        // and speed 2.5.
        assertTrue(gate.evaluate(45_000, LAT + 0.0013, LNG, 100, 2.5, HERE).notify);
    }

    @Test
    public void arrivalForgetsEverythingWhenTheClockGoesBack() {
        notifies(0);
        assertTrue(notifies(45_000));
        // A fix earlier than the last one resets the gate. 50_000 is then too early, and 95_000
        // notifies 45 seconds after it.
        assertFalse(notifies(44_999));
        assertFalse(notifies(50_000));
        assertTrue(notifies(95_000));
    }

    @Test
    public void motionSlowsToStationaryCadenceAfterTwoQuietMinutes() {
        // Times passed to the policy are nanoseconds, so 30 * second is 30 s; intervals come back
        // in milliseconds.
        long second = 1_000_000_000L;
        WorkerLocationMotionPolicy policy = new WorkerLocationMotionPolicy();
        // Updates at 30, 60, 90 and 120 s keep 60_000; the fifth, at 150 s, switches to 180_000.
        for (long t = 1; t <= 4; t++) assertEquals(60_000, policy.update(t * 30 * second, 1, 10, Double.NaN));
        assertEquals(180_000, policy.update(5 * 30 * second, 1, 10, 0.1));
        // Each row gives three update values and extra seconds added to the usual 10-second step.
        // Any one of them, including a 301-second gap alone, brings the interval back to 60_000.
        double[][] resets = {{0, 10, 0.6, 0}, {30, 10, Double.NaN, 0}, {0, 51, 0, 0}, {0, 10, 0, 301}, {Double.NaN, 10, Double.NaN, 0}};
        for (double[] sample : resets) {
            long at = 10 * 60 * second;
            policy = new WorkerLocationMotionPolicy();
            for (int i = 0; i <= 4; i++) policy.update(at += 30 * second, 0, 10, 0);
            assertEquals(180_000, policy.intervalMillis());
            assertEquals(60_000, policy.update(at + (long) (sample[3] * second) + 10 * second, sample[0], sample[1], sample[2]));
        }
    }

    @Test
    public void leaseWindowBoundsTheRemainingTime() {
        // The result is the second value minus the larger of the first and third: 61_000 -
        // max(1_000, 500) = 60_000, and 61_000 - 30_000 = 31_000.
        assertEquals(60_000, WorkerLocationLeaseWindow.remainingMillis(1_000, 61_000, 500));
        assertEquals(31_000, WorkerLocationLeaseWindow.remainingMillis(1_000, 61_000, 30_000));
        assertEquals(3_600_000, WorkerLocationLeaseWindow.remainingMillis(100_000, 3_700_000, 0));
        // deadlineElapsed adds the remaining 60_000 to its fourth value 5_000, giving 65_000.
        assertEquals(65_000, WorkerLocationLeaseWindow.deadlineElapsed(1_000, 61_000, 500, 5_000));
        // Refused rows: an empty window, one longer than MAX_DURATION_MILLIS, 40_001 in a 10_000
        // to 60_000 window, an end before its start, and Long.MIN_VALUE as the start.
        long[][] refused = {{61_000, 61_000, 0}, {0, WorkerLocationLeaseWindow.MAX_DURATION_MILLIS + 1, 0},
            {10_000, 60_000, 40_001}, {6_000, 5_000, 1_000}, {Long.MIN_VALUE, 1_000, 0}};
        for (long[] window : refused)
            assertThrows(IllegalArgumentException.class, () -> WorkerLocationLeaseWindow.remainingMillis(window[0], window[1], window[2]));
        assertThrows(IllegalArgumentException.class, () -> WorkerLocationLeaseWindow.deadlineElapsed(1_000, 61_000, 500, -1));
        assertThrows(IllegalArgumentException.class, () -> WorkerLocationLeaseWindow.deadlineElapsed(1_000, 61_000, 500, Long.MAX_VALUE));
    }

    @Test
    public void timesAreReadAsInstantsAndWrittenInUtc() {
        assertEquals(1_785_576_600_000L, WorkerLocationTime.parse("2026-08-01T09:30:00Z"));
        // The +02:00 form reads two hours later on the clock, so it is the same instant as the Z
        // form plus the 500 ms fraction.
        assertEquals(1_785_576_600_500L, WorkerLocationTime.parse("2026-08-01T11:30:00.5+02:00"));
        assertEquals("2026-08-01T09:30:00.500Z", WorkerLocationTime.iso(1_785_576_600_500L));
        // Month 13 is caught by the strict calendar; the space instead of T and the missing zone
        // are caught by the pattern.
        for (String bad : new String[] {"2026-13-01T00:00:00Z", "2026-08-01 09:30:00Z", "2026-08-01T09:30:00"})
            assertThrows(IllegalArgumentException.class, () -> WorkerLocationTime.parse(bad));
    }
}
