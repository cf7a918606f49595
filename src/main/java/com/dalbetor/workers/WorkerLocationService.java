/*
 * Runs a foreground location service that tracks a worker during a leased shift and reports fixes
 * over HTTPS. A start is first reserved with prepare, which stores the lease and returns a
 * generation number. A START intent carrying that number then activates the instance, reads the
 * lease back from the vault and converts its expiry into a boot-clock deadline. Fixes from the
 * fused provider, or from short platform LocationManager windows, are filtered, throttled by the
 * motion policy and placed in a single pending slot that one executor thread uploads. Each upload
 * response carries arrival targets, which the arrival gate turns into a suggestion notification.
 * Static state under START_LOCK links the start handshake to stopping: every stop increments
 * generation, and deferred work compares its captured epoch against it through ownsGeneration and
 * drops stale results.
 */
package com.dalbetor.workers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkerLocationService extends Service {
    private static final String TRACKING_CHANNEL = "worker_journey_v1";
    private static final String ARRIVAL_CHANNEL = "worker_arrival_double_v1";
    private static final int TRACKING_ID = 510;
    private static final int ARRIVAL_ID = 511;
    /**
     * Guards current, starting, generation and pendingForegroundEpoch, and serialises start, stop
     * and halt across threads.
     */
    private static final Object START_LOCK = new Object();
    private static volatile WorkerLocationService current;
    private static boolean starting;
    /**
     * Grows from 0 by one on each prepare and each stop, so an epoch captured earlier stops
     * matching as soon as any stop happens.
     */
    private static long generation;
    /**
     * -1 means no START dispatch is waiting for startForeground; otherwise it holds the epoch that
     * prepare handed out.
     */
    private static long pendingForegroundEpoch = -1;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so uploads and queued stop requests run strictly one after another; once
     * onDestroy shuts it down, execute throws RejectedExecutionException, which drain and halt
     * catch.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Guards pendingPoint, pendingSpeed, uploading, failures and the stopped transition inside
     * halt, so a point cannot be queued after halt has cleared the slot.
     */
    private final Object gate = new Object();
    private final WorkerLocationMotionPolicy motionPolicy = new WorkerLocationMotionPolicy();
    private WorkerLocationVault vault;
    private JSONObject config;
    /**
     * Expiry deadline in SystemClock.elapsedRealtime milliseconds, so it is not affected by
     * wall-clock changes.
     */
    private long deadlineElapsed;
    private long epoch;
    /**
     * Starts true, so an instance that never finished activating counts as stopped for isRunning,
     * activationState and snooze.
     */
    private volatile boolean stopped = true;
    /**
     * Makes halt's cleanup and stop request happen at most once per instance.
     */
    private boolean halted;
    private boolean uploading;
    /**
     * Single slot: a newer fix replaces one that the upload thread has not picked up yet, so at
     * most one point waits at a time.
     */
    private JSONObject pendingPoint;
    private double pendingSpeed;
    private Location lastFix;
    /**
     * Zero means nothing has been queued yet, which lets the first accepted fix through the
     * throttle in receive.
     */
    private long lastSentElapsed;
    private long sequence;
    private long accepted;
    private long failures;
    private FusedLocationProviderClient fused;
    private LocationCallback fusedCallback;
    private LocationManager manager;
    private LocationListener platformCallback;
    /**
     * Interval last requested from the fused client; receive re-requests updates only when the
     * motion policy returns a different value.
     */
    private long fusedInterval = WorkerLocationMotionPolicy.MOVING_INTERVAL_MILLIS;
    /**
     * Volatile because halt and onDestroy disconnect it from the main thread while the upload
     * thread is blocked on it.
     */
    private volatile HttpsURLConnection connection;
    private final WorkerArrivalGate arrivalGate = new WorkerArrivalGate();
    private JSONArray suggestedIds;
    /**
     * Speed in metres per second for the latest fix, or NaN when neither the fix nor the distance
     * from the previous fix gives one.
     */
    private double arrivalSpeed = Double.NaN;

    static boolean isStarting() { synchronized (START_LOCK) { return starting; } }
    /**
     * Refuses if a start is in progress, an instance is registered, or a dispatched START has not
     * yet reached startForeground. The lease is written before the flags are set, so a failed
     * write leaves no start reserved. Example: generation 4 becomes 5, pendingForegroundEpoch
     * becomes 5, and 5 is returned as the epoch extra for START.
     */
    static long prepare(Context context, JSONObject secret) throws Exception {
        synchronized (START_LOCK) {
            if (starting || current != null || pendingForegroundEpoch >= 0) throw new IllegalStateException();
            new WorkerLocationVault(context).writeSecret(secret);
            starting = true; pendingForegroundEpoch = ++generation; return generation;
        }
    }
    /**
     * Clears the marker only when it still holds this epoch, so a late report about an older
     * dispatch cannot release a newer one.
     */
    static void failedDispatch(long value) {
        synchronized (START_LOCK) { if (pendingForegroundEpoch == value) pendingForegroundEpoch = -1; }
    }
    /**
     * Stage names outside the fixed list are stored as UNKNOWN. Any vault or JSON error is
     * swallowed, so recording a failure cannot itself throw.
     */
    static void recordStartFailure(Context context, String stage) {
        String safe = Arrays.asList("CALL_VALIDATION","RESERVE","DISPATCH","FOREGROUND_ACK",
            "METADATA","LEASE_WINDOW","ACTIVATION_TIMEOUT").contains(stage) ? stage : "UNKNOWN";
        try {
            WorkerLocationVault vault = new WorkerLocationVault(context);
            JSONObject state = vault.status(); state.put("startFailureStage", safe); vault.status(state);
        } catch (Exception ignored) {}
    }
    /**
     * False once any stop or new prepare has moved generation past the running instance's epoch,
     * even before onDestroy unregisters it.
     */
    public static boolean isRunning() {
        synchronized (START_LOCK) { return current != null && !current.stopped && current.epoch == generation; }
    }
    /**
     * Returns 1 when the registered instance owns this generation, is active and its lease
     * ownerKey equals owner. Returns 0 while the reserved start has not yet activated. Returns -1
     * when generation has moved on, the owner differs or tracking has stopped.
     */
    static int activationState(long value, String owner) {
        synchronized (START_LOCK) {
            if (generation != value) return -1;
            if (current != null) return current.epoch == value && current.config != null
                && owner.equals(current.config.optString("ownerKey")) && !current.stopped ? 1 : -1;
            return starting ? 0 : -1;
        }
    }
    /**
     * Has no effect if the given generation was already superseded, so cancelling an old start
     * cannot stop a newer one.
     */
    static void cancelStart(Context context, long value, String owner) throws Exception {
        synchronized (START_LOCK) { if (generation == value) stopNow(context, "pause", "start_failed", owner); }
    }
    public static void stopNow(Context context, String operation, String reason) throws Exception {
        stopNow(context, operation, reason, null);
    }
    /**
     * With a registered instance this defers to halt, skipping it when a given ownerKey does not
     * match the instance's lease. With no instance and an ownerKey given, the stored lease must
     * belong to that owner. The fallback path invalidates any reserved start, wipes the lease,
     * records a stopped status and sends the stop control.
     */
    static void stopNow(Context context, String operation, String reason, String ownerKey) throws Exception {
        synchronized (START_LOCK) {
            WorkerLocationService service = current;
            WorkerLocationVault vault = new WorkerLocationVault(context);
            if (service != null) {
                if (ownerKey != null && (service.config == null || !ownerKey.equals(
                    service.config.optString("ownerKey")))) return;
                service.halt(operation, reason);
                return;
            }
            JSONObject secret = null;
            if (ownerKey != null) {
                secret = vault.readSecret();
                if (secret == null || !ownerKey.equals(secret.optString("ownerKey"))) return;
            }
            // Bumping generation makes a START already in flight for the old epoch fail the
            // requested != generation check in onStartCommand.
            generation++; starting = false;
            try {
                // When no ownerKey was given, the lease has not been read yet; it is read before
                // being wiped so the stop control can still be built from it.
                if (secret == null) secret = vault.readSecret();
                vault.clearSecret();
                JSONObject status = vault.status();
                status.put("localState", "stopped").put("stoppedReason", reason)
                    .put("suggestionServiceIds", new JSONArray());
                vault.status(status);
                if (secret != null) {
                    JSONObject control = stopControl(secret, operation);
                    // The control is recorded in the vault before the send is attempted, so it is
                    // stored whether or not the request succeeds.
                    vault.pending(secret.getString("ownerKey"), control);
                    JSONObject pending = secret;
                    // No service instance exists here, so the request runs on its own thread
                    // instead of the network executor, and its failures are ignored.
                    new Thread(() -> {
                        try { send(pending, "/worker/location-stop", controlBody(control), null); }
                        catch (Exception ignored) {}
                    }, "worker-location-stop").start();
                }
            } finally {
                // Wipes the lease again in finally, so it is removed even when the status write or
                // control creation above threw.
                try { vault.clearSecret(); }
                finally { if (pendingForegroundEpoch < 0) context.stopService(new Intent(context, WorkerLocationService.class)); }
            }
        }
    }

    /**
     * Each stop gets a fresh random operationId; getString throws JSONException if the lease has
     * no shiftId.
     */
    private static JSONObject stopControl(JSONObject secret, String operation) throws JSONException {
        return new JSONObject().put("operationId", UUID.randomUUID().toString())
            .put("action", operation).put("shiftId", secret.getString("shiftId"));
    }
    /**
     * Only operationId and action go in the request body; shiftId stays in the control recorded in
     * the vault.
     */
    private static JSONObject controlBody(JSONObject control) throws JSONException {
        return new JSONObject().put("operationId", control.getString("operationId"))
            .put("action", control.getString("action"));
    }

    @Override public void onCreate() { super.onCreate(); vault = new WorkerLocationVault(this); createChannels(); }

    /**
     * Handles three actions: PAUSE and SNOOZE come from the notification buttons, and START
     * activates a reserved generation. Every path returns START_NOT_STICKY, so the system does not
     * recreate the service on its own, and a null intent simply stops it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        if ("PAUSE".equals(intent.getAction())) {
            try { halt("pause", "notification"); } catch (Exception ignored) { stopSelf(); }
            return START_NOT_STICKY;
        }
        if ("SNOOZE".equals(intent.getAction())) {
            arrivalGate.snooze(SystemClock.elapsedRealtime());
            clearSuggestion(); return START_NOT_STICKY;
        }
        if (!"START".equals(intent.getAction())) return START_NOT_STICKY;
        // A missing extra gives -1, which can never equal generation because generation only
        // increases from 0.
        long requested = intent.getLongExtra("epoch", -1);
        // Foreground is entered before any state check, so a START that turns out to be stale
        // still acknowledges foreground before stopping.
        try { ServiceCompat.startForeground(this, TRACKING_ID, trackingNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION); }
        catch (Exception error) {
            // On foreground failure this records the stage, releases the dispatch marker and
            // cancels the start if its epoch is still current.
            recordStartFailure(this, "FOREGROUND_ACK");
            failedDispatch(requested);
            try { cancelStart(this, requested, null); } catch (Exception ignored) {}
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        synchronized (START_LOCK) {
            // Foreground has now been acknowledged, so stopNow may again stop the service
            // directly.
            if (pendingForegroundEpoch == requested) pendingForegroundEpoch = -1;
            // A repeated START for the active generation is ignored.
            if (isRunning()) return START_NOT_STICKY;
            // A stale or cancelled START. The service is stopped only when nothing is registered
            // and nothing is starting, so a live instance or a newer pending start is left
            // untouched.
            if (!starting || requested != generation) {
                if (current == null && !starting) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(startId); }
                return START_NOT_STICKY;
            }
            // Registers this instance before reading the lease, because halt in the catch below
            // does its cleanup only when current is this instance.
            epoch = requested; current = this;
            String stage = "METADATA";
            try {
                config = vault.readSecret();
                // Thrown to send a missing lease or denied permission into the failure path as
                // stage METADATA.
                if (config == null || "denied".equals(WorkerLocationPlugin.permission(this))) throw new SecurityException();
                stage = "LEASE_WINDOW";
                deadlineElapsed = WorkerLocationLeaseWindow.deadlineElapsed(
                    System.currentTimeMillis(),
                    WorkerLocationTime.parse(config.getString("expiresAt")),
                    WorkerLocationTime.parse(config.getString("issuedAt")), SystemClock.elapsedRealtime());
                // Remaining time in milliseconds; the expiry timer is posted on the main handler,
                // which halt clears.
                long wait = deadlineElapsed - SystemClock.elapsedRealtime();
                // stopped is cleared before saveStatus, because saveStatus's failure path acts
                // only while tracking is still active.
                stopped = false; starting = false; saveStatus("active", null);
                main.postDelayed(this::expire, wait);
            }
            catch (Exception error) {
                recordStartFailure(this, stage);
                try { halt("pause", "start_failed"); } catch (Exception ignored) { stopSelf(); } return START_NOT_STICKY;
            }
        }
        // Uses the fused provider when Google Play services reports SUCCESS, and platform windows
        // otherwise.
        if (allowed()) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                == ConnectionResult.SUCCESS) startFused(); else startPlatformWindow();
        }
        return START_NOT_STICKY;
    }
    private void expire() { if (!stopped) try { halt("end", "expired"); } catch (Exception ignored) { stopSelf(); } }
    /**
     * Checks in order: stopped or superseded, then expiry, then permission. The last two have side
     * effects, expiring or pausing the service, so a false result can also mean tracking has just
     * been halted.
     */
    private boolean allowed() {
        if (stopped || !ownsGeneration()) return false;
        // Both clocks are checked. If expiresAt cannot be parsed, expiry returns 0 and any current
        // wall time is at least 0, so the lease counts as expired.
        if (SystemClock.elapsedRealtime() >= deadlineElapsed || System.currentTimeMillis() >= expiry()) { expire(); return false; }
        if ("denied".equals(WorkerLocationPlugin.permission(this))) { try { halt("pause", "permission"); } catch (Exception ignored) {} return false; }
        return true;
    }
    private boolean ownsGeneration() { return ownsGeneration(epoch); }
    private boolean ownsGeneration(long value) {
        synchronized (START_LOCK) { return current == this && epoch == value && value == generation; }
    }
    private long expiry() { try { return WorkerLocationTime.parse(config.getString("expiresAt")); } catch (Exception error) { return 0; } }

    /**
     * Starts at the moving interval with updates at least 30 s apart and batching of up to 90 s.
     * An asynchronous failure switches to platform windows, and a SecurityException pauses
     * tracking for permission.
     */
    private void startFused() {
        if (!allowed()) return;
        fused = LocationServices.getFusedLocationProviderClient(this);
        fusedCallback = new LocationCallback() {
            @Override public void onLocationResult(LocationResult result) {
                // Only the latest location of a batched result is handled.
                if (result.getLastLocation() != null) receive(result.getLastLocation());
            }
        };
        try {
            fused.requestLocationUpdates(new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                WorkerLocationMotionPolicy.MOVING_INTERVAL_MILLIS).setMinUpdateIntervalMillis(30000).setMaxUpdateDelayMillis(90000).build(),
                fusedCallback, Looper.getMainLooper()).addOnFailureListener(error -> main.post(this::fallback));
        } catch (SecurityException error) { try { halt("pause", "permission"); } catch (Exception ignored) {} }
    }
    /**
     * Unregisters the fused callback before switching, so the two sources do not both feed
     * receive.
     */
    private void fallback() {
        if (fused != null && fusedCallback != null) fused.removeLocationUpdates(fusedCallback);
        if (allowed()) startPlatformWindow();
    }
    /**
     * Opens an 8 s listening window on the enabled providers, then sleeps for the motion policy's
     * current interval and repeats. The loop ends when allowed fails or halt clears the handler.
     */
    private void startPlatformWindow() {
        if (!allowed()) return;
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        platformCallback = new LocationListener() {
            @Override public void onLocationChanged(Location location) { receive(location); }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        try {
            boolean requested = false;
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                // GPS is used only when permission is exactly granted; any other non-denied value
                // leaves only the network provider.
                if (provider.equals(LocationManager.GPS_PROVIDER) &&
                    !"granted".equals(WorkerLocationPlugin.permission(this))) continue;
                if (manager.isProviderEnabled(provider)) {
                    // Zero minimum time and distance, so every update during the short window
                    // reaches receive.
                    manager.requestLocationUpdates(provider, 0, 0, platformCallback, Looper.getMainLooper());
                    requested = true;
                }
            }
            // With no enabled provider, the status is flagged but the window is still scheduled,
            // so providers are tried again next cycle.
            if (!requested) saveStatus("active", "location_disabled");
            // Listen for a short window, then sleep until the motion policy's next interval.
            main.postDelayed(() -> {
                if (manager != null && platformCallback != null) manager.removeUpdates(platformCallback);
                if (!stopped) main.postDelayed(this::startPlatformWindow, motionPolicy.intervalMillis());
            }, 8000);
        } catch (SecurityException error) { try { halt("pause", "permission"); } catch (Exception ignored) {} }
    }

    /**
     * Filters a fix, updates the motion policy, adjusts the fused interval, throttles, then queues
     * the point and starts an upload. Fixes with missing, non-finite, sub-metre or over 10 km
     * accuracy are dropped.
     */
    private void receive(Location location) {
        if (!allowed() || !location.hasAccuracy() || !Float.isFinite(location.getAccuracy()) ||
            location.getAccuracy() < 1 || location.getAccuracy() > 10000) return;
        // Reject fixes that are too old or from the future relative to the boot clock.
        long elapsedSkew = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        // A fix is accepted from up to 30 s ahead of the boot clock to 300 s behind it, and its
        // wall-clock time must be within the last 5 minutes.
        if (elapsedSkew < -30000000000L || elapsedSkew > 300000000000L ||
            location.getTime() < System.currentTimeMillis() - 300000) return;
        // Fixes taken before the lease was issued are dropped, as is any fix when issuedAt cannot
        // be read.
        try { if (location.getTime() < WorkerLocationTime.parse(config.getString("issuedAt"))) return; }
        catch (Exception ignored) { return; }
        // NaN on the first fix, when there is no previous location to measure from.
        double moved = lastFix == null ? Double.NaN : location.distanceTo(lastFix);
        long interval = motionPolicy.update(location.getElapsedRealtimeNanos(), moved,
            location.getAccuracy(), location.hasSpeed() ? location.getSpeed() : Double.NaN);
        arrivalSpeed = location.hasSpeed() ? location.getSpeed() : Double.NaN;
        // Derives speed from the previous fix when the provider gives none, but only for gaps of 1
        // to 300 s. Example: 150 m over 30 s gives 5 m/s.
        if (!location.hasSpeed() && lastFix != null) {
            double elapsed = (location.getElapsedRealtimeNanos() - lastFix.getElapsedRealtimeNanos())
                / 1_000_000_000d;
            if (elapsed >= 1 && elapsed <= 300) arrivalSpeed = location.distanceTo(lastFix) / elapsed;
        }
        // Keeps a copy as the reference point for the next distance and speed calculation.
        lastFix = new Location(location);
        // Re-requests with the same callback at the new interval. Example: 120000 ms gives a 60000
        // ms minimum and a 150000 ms maximum delay.
        if (fused != null && fusedCallback != null && interval != fusedInterval) {
            fusedInterval = interval;
            try { fused.requestLocationUpdates(new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                interval).setMinUpdateIntervalMillis(interval / 2).setMaxUpdateDelayMillis(interval + 30000)
                .build(), fusedCallback, Looper.getMainLooper()); }
            catch (SecurityException error) { try { halt("pause", "permission"); } catch (Exception ignored) {} return; }
        }
        // Throttles queued points to the motion interval. Example: with a 60000 ms interval and
        // the last point queued 40 s ago, this fix is skipped.
        if (lastSentElapsed != 0 && SystemClock.elapsedRealtime() - lastSentElapsed < interval) return;
        try {
            // sequence increases for every payload built here, including one discarded because
            // halt ran meanwhile.
            JSONObject payload = new JSONObject().put("pointId", UUID.randomUUID().toString())
                .put("sequence", ++sequence).put("capturedAt", WorkerLocationTime.iso(location.getTime()))
                .put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
                .put("accuracyMeters", Math.max(1.0, location.getAccuracy()))
                .put("locationPermission", WorkerLocationPlugin.permission(this))
                .put("isMock", location.isFromMockProvider());
            // Checking stopped under gate keeps a point from being queued after halt has cleared
            // the slot.
            synchronized (gate) {
                if (stopped) return;
                pendingPoint = payload;
                pendingSpeed = arrivalSpeed;
            }
            lastSentElapsed = SystemClock.elapsedRealtime();
            drain();
        } catch (Exception error) { synchronized (gate) { failures++; } }
    }
    /**
     * Starts at most one upload task at a time; the uploading flag is set under gate before the
     * task is submitted. The lease and epoch are captured now, so the task authenticates with the
     * lease that was current when it was scheduled.
     */
    private void drain() {
        synchronized (gate) { if (stopped || uploading || pendingPoint == null) return; uploading = true; }
        JSONObject secret = config; long operationEpoch = epoch;
        try { network.execute(() -> {
            JSONObject point; double targetSpeed;
            synchronized (gate) {
                // Takes the newest queued point and empties the slot, so points queued during this
                // upload are left for the next pass.
                point = pendingPoint; targetSpeed = pendingSpeed; pendingPoint = null;
            }
            try {
                // Skips the upload if tracking stopped, the generation moved, or the point is over
                // 5 minutes old, for example after a slow previous upload.
                if (stopped || !ownsGeneration(operationEpoch) || point == null ||
                    WorkerLocationTime.parse(point.getString("capturedAt")) <
                    System.currentTimeMillis() - 300000) return;
                JSONObject response = send(secret, "/worker/location-points", point, this);
                if (stopped || !ownsGeneration(operationEpoch)) return; accepted++;
                // Arrival evaluation and the status write run on the main thread, where the
                // arrival gate and suggestion state are handled, and ownership is checked again
                // there.
                main.post(() -> {
                    if (stopped || !ownsGeneration(operationEpoch)) return;
                    evaluateArrival(point, response.optJSONArray("arrivalTargets"), targetSpeed);
                    saveStatus("active", null);
                });
            } catch (RejectedLease rejected) {
                // A rejected lease pauses tracking, while other errors below only count a failure
                // and mark the status with connection.
                main.post(() -> { try { if (!stopped && ownsGeneration(operationEpoch)) halt("pause", "lease_rejected"); } catch (Exception ignored) {} });
            }
            catch (Exception error) { synchronized (gate) { failures++; } main.post(() -> { if (!stopped && ownsGeneration(operationEpoch)) saveStatus("active", "connection"); }); }
            finally { synchronized (gate) { uploading = false; } if (!stopped && ownsGeneration(operationEpoch)) drain(); }
        }); } catch (RejectedExecutionException ignored) { synchronized (gate) { uploading = false; } }
    }
    private static final class RejectedLease extends Exception {}
    /**
     * POSTs a JSON body with the lease's bearer token to apiUrl plus path and returns the parsed
     * JSON reply. When owner is given, the connection is registered so halt can disconnect it, and
     * ownership is checked again before the body is written. Calls without an owner, used for stop
     * requests, skip those checks.
     */
    private static JSONObject send(JSONObject secret, String path, JSONObject body, WorkerLocationService owner)
        throws Exception {
        HttpsURLConnection local = (HttpsURLConnection) new URL(secret.getString("apiUrl") + path).openConnection();
        if (owner != null) {
            if (!owner.ownsGeneration() || owner.stopped) throw new IOException();
            synchronized (owner.gate) {
                if (owner.stopped) throw new IOException();
                owner.connection = local;
            }
        }
        try {
            // Redirects are not followed, and connecting and reading each time out after 8 s.
            local.setInstanceFollowRedirects(false); local.setConnectTimeout(8000); local.setReadTimeout(8000);
            local.setRequestMethod("POST");
            local.setRequestProperty("Authorization", "Bearer " + secret.getString("leaseToken"));
            local.setRequestProperty("Content-Type", "application/json"); local.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            local.setFixedLengthStreamingMode(bytes.length);
            if (owner != null && (owner.stopped || !owner.ownsGeneration())) throw new IOException();
            try (OutputStream stream = local.getOutputStream()) {
                if (owner != null && (owner.stopped || !owner.ownsGeneration())) throw new IOException();
                stream.write(bytes);
            }
            int code = local.getResponseCode();
            // 401, 403 and 410 mean the lease is no longer accepted; any other code besides 200
            // and 201 is an ordinary I/O failure.
            if (code == 401 || code == 403 || code == 410) throw new RejectedLease();
            if (code != 200 && code != 201) throw new IOException();
            try (InputStream input = local.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] data = new byte[2048];
                for (int read; (read = input.read(data)) != -1;) {
                    // Caps the reply at 32768 bytes. Example: 32000 bytes already read plus a
                    // 2048-byte chunk would exceed it, so the read aborts.
                    if (output.size() + read > 32768) throw new IOException();
                    output.write(data, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            local.disconnect();
            // Clears the field only if it still holds this connection.
            if (owner != null && owner.connection == local) owner.connection = null;
        }
    }

    /**
     * A null list or more than 100 targets clears the gate and any suggestion. A target missing
     * serviceId or coordinates throws, and the catch clears them as well. The resulting suggestion
     * ids are stored for saveStatus, which the caller runs right afterwards.
     */
    private void evaluateArrival(JSONObject point, JSONArray raw, double speed) {
        try {
            List<WorkerArrivalGate.Target> targets = new ArrayList<>();
            if (raw == null || raw.length() > 100) { arrivalGate.clear(); clearSuggestion(); return; }
            for (int i = 0; i < raw.length(); i++) {
                JSONObject value = raw.getJSONObject(i);
                targets.add(new WorkerArrivalGate.Target(value.getString("serviceId"),
                    value.getDouble("latitude"), value.getDouble("longitude")));
            }
            WorkerArrivalGate.Evaluation evaluation = arrivalGate.evaluate(SystemClock.elapsedRealtime(),
                point.getDouble("latitude"), point.getDouble("longitude"), point.getDouble("accuracyMeters"),
                speed, targets);
            suggestedIds = evaluation.suggestion == null ? null : new JSONArray(evaluation.suggestion.serviceIds);
            if (suggestedIds == null) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ARRIVAL_ID);
            if (evaluation.notify) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(ARRIVAL_ID, arrivalNotification());
        } catch (Exception ignored) { arrivalGate.clear(); clearSuggestion(); }
    }
    /**
     * The owner check runs under START_LOCK, but the snooze itself is posted to the main thread,
     * where the arrival gate is used elsewhere, and ownership is checked again when it runs.
     */
    static void snooze(Context context, String ownerKey) {
        synchronized (START_LOCK) {
            WorkerLocationService service = current;
            if (service == null || service.stopped || service.config == null ||
                !ownerKey.equals(service.config.optString("ownerKey"))) return;
            service.main.post(() -> {
                if (service.ownsGeneration() && !service.stopped) {
                    service.arrivalGate.snooze(SystemClock.elapsedRealtime()); service.clearSuggestion();
                }
            });
        }
    }
    /**
     * Writes the status only while active, so it does not overwrite a stopped status already
     * recorded.
     */
    private void clearSuggestion() {
        suggestedIds = null;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ARRIVAL_ID);
        if (!stopped) saveStatus("active", null);
    }

    /**
     * Replaces the whole stored status with the lease fields, counters and current suggestion. If
     * the write fails, tracking stops locally by removing listeners and stopping the service; halt
     * is not called, so generation is unchanged and no stop control is recorded.
     */
    private void saveStatus(String state, String reason) {
        try { if (config != null) vault.status(new JSONObject().put("localState", state)
            .put("stoppedReason", reason == null ? JSONObject.NULL : reason)
            .put("ownerKey", config.getString("ownerKey")).put("shiftId", config.getString("shiftId"))
            .put("acceptedPoints", accepted).put("failedPoints", failures)
            .put("expiresAt", config.getString("expiresAt"))
            .put("suggestionServiceIds", suggestedIds == null ? new JSONArray() : suggestedIds)); }
        catch (Exception error) { if (!stopped) { stopped = true; removeListeners(); stopSelf(); } }
    }
    /**
     * A second call, or a call on an instance that is not registered, only marks it stopped.
     * Otherwise generation is bumped so deferred tasks see a stale epoch, an in-flight upload is
     * disconnected, main-thread timers and listeners are removed, foreground and the arrival
     * notice are cleared, and the lease is wiped before the stop control and stopped status are
     * recorded.
     */
    private void halt(String operation, String reason) throws Exception {
        synchronized (START_LOCK) {
            if (current != this || halted) { stopped = true; stopSelf(); return; }
            halted = true; generation++; starting = false; JSONObject secret = config; JSONObject control = null;
            synchronized (gate) {
                stopped = true; pendingPoint = null;
                if (connection != null) connection.disconnect();
            }
            main.removeCallbacksAndMessages(null); removeListeners();
            arrivalGate.clear(); suggestedIds = null;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ARRIVAL_ID);
            stopForeground(STOP_FOREGROUND_REMOVE);
            try {
                vault.clearSecret();
                if (secret != null) {
                    control = stopControl(secret, operation);
                    vault.pending(secret.getString("ownerKey"), control);
                }
                JSONObject status = vault.status(); status.put("localState", "stopped").put("stoppedReason", reason)
                    .put("suggestionServiceIds", new JSONArray()); vault.status(status);
            }
            finally { stopSelf(); }
            // Queued on the upload thread, behind any running upload; ExecutorService.shutdown in
            // onDestroy still lets already submitted tasks run.
            if (control != null) try {
                JSONObject pending = control;
                network.execute(() -> {
                    try { send(secret, "/worker/location-stop", controlBody(pending), null); }
                    catch (Exception ignored) {}
                });
            } catch (RejectedExecutionException ignored) {}
        }
    }
    /**
     * Each removal has its own try, so a failure removing one source does not skip the other.
     */
    private void removeListeners() {
        try { if (fused != null && fusedCallback != null) fused.removeLocationUpdates(fusedCallback); } catch (Exception ignored) {}
        try { if (manager != null && platformCallback != null) manager.removeUpdates(platformCallback); } catch (Exception ignored) {}
    }
    private PendingIntent activityIntent(int code) {
        return PendingIntent.getActivity(this, code, new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Routes the notification buttons back into onStartCommand as PAUSE or SNOOZE; request codes 1
     * to 4 keep the pending intents apart.
     */
    private PendingIntent actionIntent(String action, int code) {
        return PendingIntent.getService(this, code, new Intent(this, WorkerLocationService.class)
            .setAction(action), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Ongoing notification on the low-importance channel, required for the location foreground
     * service, with a button that pauses tracking.
     */
    private Notification trackingNotification() {
        return new NotificationCompat.Builder(this, TRACKING_CHANNEL).setSmallIcon(R.drawable.ic_worker_location)
            .setContentTitle("Jornada activa").setContentText("Ubicación compartida durante el trabajo")
            .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(activityIntent(1))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(0, "Pausar", actionIntent("PAUSE", 2)).build();
    }
    /**
     * Auto-cancelling notification with its own sound and a button that snoozes arrival
     * suggestions.
     */
    private Notification arrivalNotification() {
        return new NotificationCompat.Builder(this, ARRIVAL_CHANNEL)
            .setSmallIcon(R.drawable.ic_worker_location).setContentTitle("¿Has llegado?")
            .setContentText("Abre Dalbetor para revisar tus servicios").setContentIntent(activityIntent(3))
            .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/dalbetor_aviso_doble"))
            .addAction(0, "Todavía no", actionIntent("SNOOZE", 4)).build();
    }
    /**
     * Channels exist only from API 26. Once a channel exists its sound and importance are set by
     * the system, so changing them here needs a new channel id. The tracking channel is silent,
     * while the arrival channel plays a custom notification sound without vibration.
     */
    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel tracking = new NotificationChannel(TRACKING_CHANNEL, "Jornada y ubicación",
            NotificationManager.IMPORTANCE_LOW); tracking.setSound(null, null);
        manager.createNotificationChannel(tracking);
        NotificationChannel arrival = new NotificationChannel(ARRIVAL_CHANNEL, "Avisos de llegada",
            NotificationManager.IMPORTANCE_DEFAULT); arrival.setDescription("Un aviso discreto con dos tonos");
        arrival.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/dalbetor_aviso_doble"),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        arrival.enableVibration(false); manager.createNotificationChannel(arrival);
    }
    /**
     * Removing the app's task pauses tracking through the normal halt path.
     */
    @Override public void onTaskRemoved(Intent intent) {
        try { halt("pause", "app_removed"); } catch (Exception ignored) { stopSelf(); }
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Final cleanup for any exit path. The instance is unregistered only if it is still current,
     * so a stale instance being destroyed cannot clear a newer one.
     */
    @Override public void onDestroy() {
        stopped = true; main.removeCallbacksAndMessages(null); removeListeners();
        if (connection != null) connection.disconnect();
        synchronized (START_LOCK) { if (current == this) { current = null; starting = false; } }
        network.shutdown(); super.onDestroy();
    }
}
