/*
 * Tests the WorkerLocation plugin's control calls through LocationHarness. It covers permission
 * reporting and dialogs, starting the foreground service, refusal of malformed leases and
 * owner-scoped status. It also covers recovery of an active state left without its service, each
 * stop path with the operation the stub receives, stop acknowledgement, and the vault's encryption
 * and pending-stop limit. Every test begins with a freshly launched app and a running stub.
 */
package com.dalbetor.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

public class WorkerLocationControlTest extends LocationHarness {
    private String permissions() throws Exception {
        JSONObject data = call("permissions", null).getJSONObject("data");
        // Joins location and notification answers as one string; coarse location alone reads as
        // "limited".
        return data.getString("permission") + "/" + data.getString("notificationsPermission");
    }

    @Test
    public void permissionsFollowWhatIsGranted() throws Exception {
        assertEquals("denied/denied", permissions());
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("limited/denied", permissions());
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted/granted", permissions());
    }

    @Test
    public void permissionDialogsAnswerAsTheyAreAllowedOrDenied() throws Exception {
        // Each row holds the method, the answer given to its dialog, and the permission expected
        // in the reply.
        String[][] cases = {{"requestLocationPermission", "deny", "denied"}, {"requestLocationPermission", "allow", "granted"},
            {"requestNotificationsPermission", "deny", "denied"}, {"requestNotificationsPermission", "allow", "granted"}};
        for (String[] each : cases) {
            // The call is sent without waiting; the app is settled and the dialog answered before
            // the reply for that id is read.
            String id = app.send("WorkerLocation", each[0], null);
            app.settle(null);
            app.line(each[1]);
            assertEquals(each[0], each[2], app.reply(id).getJSONObject("data").getString("permission"));
        }
    }

    @Test
    public void startRunsTheServiceInTheForeground() throws Exception {
        start(lease(0, 3_600_000));
        assertEquals("Jornada activa", shadowOf(app.service.get()).getLastForegroundNotification()
            .extras.getCharSequence("android.title").toString());
        JSONObject status = status();
        assertEquals("active", status.getString("localState"));
        assertTrue(status.getBoolean("running"));
    }

    @Test
    public void startRefusesMalformedCallsAndLeaseWindows() throws Exception {
        // A well-formed lease is still refused while no location permission is granted.
        assertEquals("LOCATION_PERMISSION_REQUIRED", code(call("start", lease(0, 3_600_000))));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each row overrides one or two lease fields: an uppercased owner, a shift id one digit
        // short, a short token or one with "!", plain http, a trailing slash, another port, an
        // issue time a minute ahead, an expiry 13 hours away, a window long past, and unparsable
        // text.
        Object[][] cases = {{"ownerKey", OWNER.toUpperCase()}, {"shiftId", "55555555-5555-4555-8555-55555555555"},
            {"leaseToken", "too-short"}, {"leaseToken", TOKEN + "!"}, {"apiUrl", "http://localhost:8443/api"},
            {"apiUrl", "https://localhost:8443/api/"}, {"apiUrl", "https://localhost:9443/api"},
            {"issuedAt", WorkerLocationTime.iso(System.currentTimeMillis() + 60_000)},
            {"expiresAt", WorkerLocationTime.iso(System.currentTimeMillis() + 13 * 3_600_000L)},
            {"issuedAt", "2026-01-01T00:00:00Z", "expiresAt", "2026-01-01T01:00:00Z"}, {"expiresAt", "soon"}};
        for (Object[] each : cases) {
            JSONObject lease = lease(0, 3_600_000);
            // Pairs are applied in order, so the two-field row moves both times into the past
            // together.
            for (int i = 0; i < each.length; i += 2) lease.put((String) each[i], each[i + 1]);
            // The first bad value labels the assertion; every row must fail at the CALL_VALIDATION
            // stage recorded in the vault.
            assertEquals(each[1].toString(), "LOCATION_START_FAILED", code(call("start", lease)));
            assertEquals("CALL_VALIDATION", new WorkerLocationVault(app.activity).status().getString("startFailureStage"));
        }
        assertNull(app.service);
    }

    @Test
    public void statusIsFullOnlyForItsOwner() throws Exception {
        // Issued an hour ago and expiring in an hour, so the window is valid on both sides.
        start(lease(-3_600_000, 3_600_000));
        assertEquals("55555555-5555-4555-8555-555555555555", status().getString("shiftId"));
        // Another 64-character key and a call with no key both get a stopped status with no
        // running flag and no shift details.
        for (JSONObject options : new JSONObject[] {new JSONObject().put("ownerKey", "f".repeat(64)), new JSONObject()}) {
            JSONObject foreign = call("status", options).getJSONObject("data");
            assertEquals("stopped", foreign.getString("localState"));
            assertFalse(foreign.getBoolean("running") || foreign.has("shiftId"));
        }
    }

    @Test
    public void anActiveStateLeftWithoutItsServiceComesBackInterrupted() throws Exception {
        // An active state is written straight into the vault while no service runs; status must
        // turn it into stopped with reason interrupted.
        new WorkerLocationVault(app.activity).status(new JSONObject().put("localState", "active").put("ownerKey", OWNER));
        JSONObject status = status();
        assertEquals("stopped", status.getString("localState"));
        assertEquals("interrupted", status.getString("stoppedReason"));
    }

    @Test
    public void eachWayOfStoppingStopsTrackingAndSendsItsOperation() throws Exception {
        // Each row pairs a way of stopping with its expected stoppedReason. Rows containing a
        // space, and "remove", go to app.line; the rest use the stop call. Only "end" leaves an
        // end operation, and every other way leaves pause.
        String[][] ways = {{"pause", "user"}, {"end", "user"}, {"tap Pausar", "notification"}, {"remove", "app_removed"}};
        for (String[] way : ways) {
            start(lease(0, 3_600_000));
            if (way[0].contains(" ") || way[0].equals("remove")) app.line(way[0]);
            else call("stop", new JSONObject().put("action", way[0]).put("ownerKey", OWNER));
            JSONObject status = status(), pending = status.getJSONObject("pendingStop");
            assertEquals(way[0], "stopped/" + way[1], status.getString("localState") + "/" + status.getString("stoppedReason"));
            assertEquals(way[0].equals("end") ? "end" : "pause", pending.getString("action"));
            // Rebuilds the exact JSON the stub should receive, so the awaited match checks
            // operationId and action together.
            String sent = "{\"operationId\":\"" + pending.getString("operationId") + "\",\"action\":\"" + pending.getString("action") + "\"}";
            await(() -> api.stops.stream().anyMatch(stop -> stop.toString().equals(sent)));
            assertNull(app.service);
        }
    }

    @Test
    public void stopRefusesAnotherActionOrAMalformedKey() throws Exception {
        // An unknown action and a malformed owner key are each refused as LOCATION_INVALID.
        assertEquals("LOCATION_INVALID", code(call("stop", new JSONObject().put("action", "restart"))));
        assertEquals("LOCATION_INVALID", code(call("stop", new JSONObject().put("ownerKey", "owner"))));
    }

    @Test
    public void acknowledgeStopClearsOnlyItsOwnOperation() throws Exception {
        start(lease(0, 3_600_000));
        call("stop", new JSONObject().put("ownerKey", OWNER));
        String operation = status().getJSONObject("pendingStop").getString("operationId");
        // An operationId that is not the pending one leaves the pending stop untouched; only the
        // matching id clears it.
        call("acknowledgeStop", new JSONObject().put("ownerKey", OWNER).put("operationId", "66666666-6666-4666-8666-666666666666"));
        assertEquals(operation, status().getJSONObject("pendingStop").getString("operationId"));
        call("acknowledgeStop", new JSONObject().put("ownerKey", OWNER).put("operationId", operation));
        assertTrue(status().isNull("pendingStop"));
    }

    @Test
    public void vaultKeepsTheLeaseEncryptedAndUpToTwentyPendingStops() throws Exception {
        WorkerLocationVault vault = new WorkerLocationVault(app.activity);
        vault.writeSecret(lease(0, 3_600_000));
        // The raw "lease" preference must not contain the token, while readSecret still returns
        // it.
        assertFalse(app.activity.getSharedPreferences("worker_location_v1", Context.MODE_PRIVATE)
            .getString("lease", "").contains(TOKEN));
        assertEquals(TOKEN, vault.readSecret().getString("leaseToken"));
        // Twenty owners fill the pending-stop store. A twenty-first owner is refused, but
        // replacing an existing owner's entry still succeeds.
        for (int i = 0; i < 20; i++) vault.pending("owner" + i, new JSONObject().put("n", i));
        assertThrows(IllegalStateException.class, () -> vault.pending("owner20", new JSONObject()));
        vault.pending("owner0", new JSONObject().put("n", 99));
        assertEquals(99, vault.pending("owner0").getInt("n"));
    }
}
