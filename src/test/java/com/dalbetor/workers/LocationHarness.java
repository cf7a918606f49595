/*
 * Base for the Robolectric location tests. Before each test it writes one service at LAT/LNG to a
 * temporary JSON file, starts the Worker API stub on it with TOKEN, and launches the app. After
 * each test it destroys any location service that was started and stops the stub. Helpers build
 * leases relative to the current time, grant permissions, call the WorkerLocation plugin and read
 * its status. They also advance simulated time until the service listens again, so a fix can be
 * delivered and its accepted point counted.
 */
package com.dalbetor.workers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dalbetor.workers.start.WorkerStart;
import com.dalbetor.workers.stubs.WorkerApiStub;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The app started through MainActivity, with the Worker API stand-in on localhost:8443. */
@RunWith(RobolectricTestRunner.class)
public abstract class LocationHarness {
    /**
     * OWNER is 64 lowercase hex characters; TOKEN is given both to the stub and to every lease
     * built here.
     */
    static final String OWNER = "0123456789abcdef".repeat(4), TOKEN = "lease_token-0123456789abcdefghijklmn";
    static final String SERVICE = "3f2b8c1e-5a47-4d19-9b0e-7c6d5e4f3a21";
    static final double LAT = 40.41678, LNG = -3.70379;
    WorkerStart app;
    WorkerApiStub api;

    @Before
    public void launch() throws Exception {
        File services = File.createTempFile("services", ".json");
        services.deleteOnExit();
        Files.writeString(services.toPath(), new JSONArray().put(new JSONObject().put("serviceId", SERVICE)
            .put("latitude", LAT).put("longitude", LNG)).toString());
        // Port 8443 must match apiUrl in lease(); the stub is given the PKCS#12 store at
        // target/worker-api.p12 and its password.
        api = new WorkerApiStub(8443, TOKEN, services, new File("target/worker-api.p12"), "changeit".toCharArray());
        api.start();
        app = WorkerStart.launch();
    }

    @After
    public void close() {
        // app.service stays null when a test never started tracking, so only a started service is
        // destroyed.
        if (app.service != null) app.service.destroy();
        api.stop();
    }

    /** A lease issued and expiring at these offsets from now. */
    static JSONObject lease(long issued, long expires) throws Exception {
        // Offsets are milliseconds from now: lease(0, 3_600_000) is issued now and expires in an
        // hour.
        long now = System.currentTimeMillis();
        return new JSONObject().put("ownerKey", OWNER).put("userId", "11111111-1111-4111-8111-111111111111")
            .put("profileId", "22222222-2222-4222-a222-222222222222").put("cleanerId", "33333333-3333-4333-b333-333333333333")
            .put("installationId", "44444444-4444-4444-9444-444444444444").put("shiftId", "55555555-5555-4555-8555-555555555555")
            .put("leaseToken", TOKEN).put("apiUrl", "https://localhost:8443/api")
            .put("issuedAt", WorkerLocationTime.iso(now + issued)).put("expiresAt", WorkerLocationTime.iso(now + expires));
    }

    void grant(String... permissions) {
        shadowOf(app.activity.getApplication()).grantPermissions(permissions);
    }

    JSONObject call(String method, JSONObject options) throws Exception {
        return app.call("WorkerLocation", method, options);
    }

    static String code(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("code");
    }

    JSONObject status() throws Exception {
        return call("status", new JSONObject().put("ownerKey", OWNER)).getJSONObject("data");
    }

    void start(JSONObject lease) throws Exception {
        // start is refused with LOCATION_PERMISSION_REQUIRED without location permission, so both
        // permissions are granted first.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(call("start", lease).getJSONObject("data").getBoolean("started"));
    }

    void await(BooleanSupplier condition) {
        assertTrue(app.settle(condition));
    }

    /** Lets time pass until the service listens again after its interval, then gives it a fix there. */
    void fixInNextWindow(double latitude, double longitude) {
        ShadowLocationManager manager = shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE));
        // Two passes: first until the update listeners are gone, then until they are back. Each
        // step waits for the next scheduled main-looper task, at least 1 ms, for at most 20 steps
        // per pass.
        for (boolean empty : new boolean[] {true, false})
            for (int i = 0; i < 20 && manager.getLocationUpdateListeners().isEmpty() != empty; i++)
                app.waitFor(Math.max(1, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                    - SystemClock.uptimeMillis()));
        app.fix(latitude, longitude, 20f, 0f);
    }

    int accepted() {
        return new WorkerLocationVault(app.activity).status().optInt("acceptedPoints");
    }

    /** Gives fixes in the service's next listening windows until the app has handled one's reply. */
    void pointInNextWindow(double latitude, double longitude) {
        // A point counts as sent once acceptedPoints rises above its value before the fix; three
        // windows are tried, each with a settle limit of 2_000.
        int before = accepted();
        for (int i = 0; i < 3; i++) {
            fixInNextWindow(latitude, longitude);
            if (app.settle(() -> accepted() > before, 2_000)) return;
        }
        throw new AssertionError("no point sent");
    }
}
