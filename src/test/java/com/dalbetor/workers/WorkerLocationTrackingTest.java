/*
 * Checks how network fixes become tracking points, and how the lease and the arrival notice react,
 * by driving the app through the LocationHarness members (`app`, `api`, `start`, `lease`,
 * `status`, `await`). Fixes go in through Robolectric's LocationManager shadow. Results are read
 * back from the `status()` JSON, from the API's recorded points and stops, and from the active
 * notifications. `arrive()` brings the app to a shown arrival notice, and the dwell and snooze
 * tests both start from there.
 */
package com.dalbetor.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Test;

public class WorkerLocationTrackingTest extends LocationHarness {

    /**
     * Gives the status's `suggestionServiceIds` array as JSON text, so tests compare it with "[]"
     * or with a one-element array.
     */
    private String suggested() throws Exception {
        return status().getJSONArray("suggestionServiceIds").toString();
    }

    private boolean arrivalShown() {
        // Matches on the title held in the notification's "android.title" extra, the key behind
        // Notification.EXTRA_TITLE.
        for (StatusBarNotification each : ((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE))
            .getActiveNotifications()) if ("¿Has llegado?".contentEquals(each.getNotification().extras.getCharSequence("android.title"))) return true;
        return false;
    }

    /** A network fix now at the target, taken at these times. */
    private void fix(long time, long elapsedNanos, float accuracy) {
        // Unlike `app.fix`, this sets the wall-clock time and the elapsed-realtime stamp
        // separately, so a test can make one of them stale while the other stays current.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(elapsedNanos);
        shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void fixesBecomePointsAtMostOnePerInterval() throws Exception {
        // Lets 400 s pass first, so that subtracting 301 s from the elapsed-realtime clock below
        // still gives a positive stamp.
        app.waitFor(400_000);
        start(lease(-60_000, 3_600_000));
        long now = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtimeNanos();
        // Each of these three fixes fails in one way: an accuracy of 10,001 m, an elapsed stamp
        // 301 s old, or a wall time 120 s old. The assert after settling shows that none of them
        // became a point.
        fix(now, elapsed, 10_001f);
        fix(now, elapsed - 301_000_000_000L, 20f);
        fix(now - 120_000, elapsed, 20f);
        app.settle(null);
        assertEquals(0, api.points.size());
        // Two fixes at the same moment give only one accepted point. A second point needs the next
        // window.
        app.fix(LAT, LNG, 20f, 0f);
        app.fix(LAT, LNG, 20f, 0f);
        await(() -> accepted() == 1);
        fixInNextWindow(LAT, LNG);
        await(() -> accepted() == 2);
        assertEquals(2, api.points.size());
        // Points are numbered from 1, so the second point carries sequence 2.
        assertEquals(2, api.points.get(1).getInt("sequence"));
        api.stop();
        // With the API stopped, the next window's point is not sent and shows up as `failedPoints`
        // 1 in WorkerLocationVault's status instead.
        fixInNextWindow(LAT, LNG);
        await(() -> new WorkerLocationVault(app.activity).status().optInt("failedPoints") == 1);
    }

    @Test
    public void aRefusedLeasePausesTracking() throws Exception {
        // The API answers points with 410. The first fix then stops the service with reason
        // `lease_rejected` and a pending `pause` stop.
        api.pointStatus = 410;
        start(lease(0, 3_600_000));
        app.fix(LAT, LNG, 20f, 0f);
        await(() -> app.service == null);
        JSONObject status = status();
        assertEquals("stopped/lease_rejected", status.getString("localState") + "/" + status.getString("stoppedReason"));
        assertEquals("pause", status.getJSONObject("pendingStop").getString("action"));
    }

    @Test
    public void theLeaseEndsTrackingAtItsExpiry() throws Exception {
        // Boundary check: at 599 of the lease's 600 s tracking is still active, and one second
        // later it is `stopped/expired`, with an `end` stop sent.
        start(lease(0, 600_000));
        app.waitFor(599_000);
        assertEquals("active", status().getString("localState"));
        app.waitFor(1_000);
        JSONObject status = status();
        assertEquals("stopped/expired", status.getString("localState") + "/" + status.getString("stoppedReason"));
        await(() -> api.stops.stream().anyMatch(stop -> "end".equals(stop.optString("action"))));
    }

    private void arrive() throws Exception {
        start(lease(0, 3_600_000));
        app.fix(LAT, LNG, 20f, 0f);
        await(() -> accepted() == 1);
        // Only a point in the next window, at the same place as the accepted fix, brings up the
        // notice.
        pointInNextWindow(LAT, LNG);
        await(this::arrivalShown);
        assertEquals("[\"" + SERVICE + "\"]", suggested());
    }

    @Test
    public void aDwellAtATargetPostsTheArrivalNoticeUntilMovingAway() throws Exception {
        arrive();
        assertNotNull(((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotificationChannel("worker_arrival_double_v1").getSound());
        // Moving 0.01° of latitude (about 1.1 km) clears both the notice and the suggestion.
        pointInNextWindow(LAT + 0.01, LNG);
        await(() -> !arrivalShown());
        assertEquals("[]", suggested());
    }

    @Test
    public void snoozeQuietsThePlaceForFifteenMinutes() throws Exception {
        arrive();
        call("snooze", new JSONObject().put("ownerKey", OWNER));
        await(() -> !arrivalShown());
        assertEquals("[]", suggested());
        long snoozed = SystemClock.elapsedRealtime();
        // Steps one window at a time. In each step the notice must be shown exactly when 15
        // minutes have passed since the snooze, so it stays hidden until then and returns on the
        // first window at or past 15 minutes, which is also the last step of the loop.
        while (SystemClock.elapsedRealtime() - snoozed < 15 * 60_000) {
            pointInNextWindow(LAT, LNG);
            assertEquals(SystemClock.elapsedRealtime() - snoozed >= 15 * 60_000, arrivalShown());
        }
        // After the "Todavía no" action, a further point at the same place does not bring the
        // notice back.
        app.tap("Todavía no");
        await(() -> !arrivalShown());
        pointInNextWindow(LAT, LNG);
        assertEquals(false, arrivalShown());
    }
}
