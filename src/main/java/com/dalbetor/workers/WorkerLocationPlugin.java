/*
 * Exposes location-sharing controls to the web layer: permission checks and prompts, starting,
 * stopping and snoozing `WorkerLocationService`, and status reads. `start` validates the lease
 * data in the call and reserves an epoch through `WorkerLocationService.prepare`. It then sends a
 * foreground-service START intent and polls activation on the main looper for up to 2.5 seconds.
 * `status` and `stop` build their answer from state kept by `WorkerLocationVault`, but show the
 * stored fields only to a caller whose ownerKey equals the stored one. Pending-stop records are
 * keyed by owner and removed through `acknowledgeStop`.
 */
package com.dalbetor.workers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.net.URI;

import org.json.JSONObject;

@CapacitorPlugin(name = "WorkerLocation", permissions = {
    @Permission(alias = "location", strings = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}),
    @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
})
public final class WorkerLocationPlugin extends Plugin {
    // Lowercase-hex version-4 UUID with variant digit 8, 9, a or b; uppercase input is rejected.
    private static final String UUID = "^[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}$";

    // Fine location is checked first, so a device holding both grants reports "granted", and
    // coarse alone reports "limited".
    static String permission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) return "granted";
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) return "limited";
        return "denied";
    }

    // Reconciles stored state with the service. A stored "active" state while the service is
    // neither running nor starting is treated as an interrupted session: `stopNow` is called with
    // pause/interrupted and the vault is read again afterwards.
    private JSObject readStatus(String ownerKey) throws Exception {
        WorkerLocationVault vault = new WorkerLocationVault(getContext());
        JSONObject stored = vault.status();
        boolean running = WorkerLocationService.isRunning();
        if (!running && !WorkerLocationService.isStarting() && "active".equals(stored.optString("localState"))) {
            stored.put("localState", "stopped").put("stoppedReason", "interrupted");
            WorkerLocationService.stopNow(getContext(), "pause", "interrupted");
            stored = vault.status();
        }
        // Live values overwrite whatever was stored for these three fields. Before Android 13
        // (TIRAMISU) there is no runtime notification permission, so it counts as "granted".
        stored.put("running", running)
            .put("permission", permission(getContext()))
        .put("notificationsPermission", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ? "granted" : "denied");
        // A missing or different ownerKey gets a bare stopped snapshot with none of the stored
        // owner's fields. Its notificationsPermission is the live value just written into stored.
        if (ownerKey == null || !ownerKey.equals(stored.optString("ownerKey"))) {
            JSObject foreign = new JSObject();
            foreign.put("running", false);
            foreign.put("permission", permission(getContext()));
            foreign.put("notificationsPermission", stored.optString("notificationsPermission"));
            foreign.put("localState", "stopped");
            // A pending stop is looked up only for a well-formed 64-hex key, so a null or
            // malformed key never reaches the vault.
            Object pendingForeign = ownerKey != null && ownerKey.matches("^[a-f0-9]{64}$") ? vault.pending(ownerKey) : null;
            foreign.put("pendingStop", pendingForeign == null ? JSONObject.NULL : pendingForeign);
            return foreign;
        }
        Object pending = vault.pending(ownerKey);
        stored.put("pendingStop", pending == null ? JSONObject.NULL : pending);
        return JSObject.fromJSONObject(stored);
    }

    @PluginMethod
    public void permissions(PluginCall call) {
        JSObject result = new JSObject();
        result.put("permission", permission(getContext()));
        result.put("notificationsPermission", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ? "granted" : "denied");
        call.resolve(result);
    }

    @PluginMethod
    public void status(PluginCall call) {
        try {
            call.resolve(readStatus(call.getString("ownerKey")));
        } catch (Exception e) {
            // Any failure in `readStatus` lands here, including the `IllegalStateException` that
            // `vault.pending` throws on unreadable stop data.
            call.reject("No se puede comprobar la ubicación de este móvil.", "LOCATION_STORAGE_FAILED");
        }
    }

    @PluginMethod
    public void requestLocationPermission(PluginCall call) {
        // Any existing grant, including coarse-only "limited", skips the system prompt and answers
        // through the same callback.
        if (!"denied".equals(permission(getContext()))) {
            locationCallback(call);
            return;
        }
        requestPermissionForAlias("location", call, "locationCallback");
    }

    @PermissionCallback
    private void locationCallback(PluginCall call) {
        JSObject result = new JSObject();
        result.put("permission", permission(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void requestNotificationsPermission(PluginCall call) {
        // Below Android 13 no prompt exists, so the callback answers "granted" directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            notificationCallback(call);
            return;
        }
        requestPermissionForAlias("notifications", call, "notificationCallback");
    }

    @PermissionCallback
    private void notificationCallback(PluginCall call) {
        JSObject result = new JSObject();
        result.put("permission", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ? "granted" : "denied");
        call.resolve(result);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // stage names the last step reached so `recordStartFailure` can say where it failed. An
        // epoch of -1 means nothing was reserved, and dispatched separates a reservation whose
        // intent never went out from one that did.
        String owner = null;
        String stage = "CALL_VALIDATION";
        long epoch = -1;
        boolean dispatched = false;
        try {
            // The start is refused unless the activity is resumed, so the foreground service is
            // launched while the app is in the foreground.
            if (getActivity() == null || !getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                throw new IllegalStateException();
            // `getString` throws `JSONException` on a missing key; the catch below turns it into
            // LOCATION_START_FAILED.
            JSONObject data = new JSONObject(call.getData().toString());
            owner = data.getString("ownerKey");
            String[] ids = {"userId", "profileId", "cleanerId", "installationId", "shiftId"};
            if (!owner.matches("^[a-f0-9]{64}$")) throw new IllegalArgumentException();
            for (String id : ids) if (!data.getString(id).matches(UUID)) throw new IllegalArgumentException();
            String token = data.getString("leaseToken");
            // The token must be 32 to 200 characters from the URL-safe base64 alphabet.
            if (token.length() < 32 || token.length() > 200 || !token.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException();
            URI api = new URI(data.getString("apiUrl"));
            // The URL must be https with a host and no user info, query or fragment, and its path
            // must be exactly "/api", so a trailing slash fails.
            if (!"https".equals(api.getScheme()) || api.getHost() == null || api.getUserInfo() != null || api.getQuery() != null || api.getFragment() != null || !"/api".equals(api.getPath())) throw new IllegalArgumentException();
            // The authority keeps any explicit port, so a URL with a port matches only an allowed
            // origin listed with that same port.
            String apiOrigin = api.getScheme() + "://" + api.getAuthority();
            boolean allowed = false;
            // A missing config entry gives an empty array, and then every origin is refused.
            for (String origin : getConfig().getArray("allowedApiOrigins", new String[0])) allowed = allowed || apiOrigin.equals(origin);
            if (!allowed) throw new IllegalArgumentException();
            long expires = WorkerLocationTime.parse(data.getString("expiresAt")), issued = WorkerLocationTime.parse(data.getString("issuedAt"));
            // The return value is unused; the start stops here only if this call throws.
            WorkerLocationLeaseWindow.remainingMillis(System.currentTimeMillis(), expires, issued);
            // This rejection happens before any reservation and returns from inside the try, so no
            // cleanup runs.
            if ("denied".equals(permission(getContext()))) {
                call.reject("Activa la ubicación para compartirla durante la jornada.", "LOCATION_PERMISSION_REQUIRED");
                return;
            }
            stage = "RESERVE";
            // The epoch identifies this start attempt; it travels in the intent and is later
            // passed to `activationState` and `cancelStart`.
            epoch = WorkerLocationService.prepare(getContext(), data);
            Intent intent = new Intent(getContext(), WorkerLocationService.class).setAction("START").putExtra("epoch", epoch);
            stage = "DISPATCH";
            ContextCompat.startForegroundService(getContext(), intent);
            dispatched = true;
            // The deadline uses the monotonic elapsed clock, so wall-clock changes cannot stretch
            // or shorten the 2500 ms wait.
            awaitActivation(call, epoch, owner, SystemClock.elapsedRealtime() + 2500);
        } catch (Exception e) {
            WorkerLocationService.recordStartFailure(getContext(), stage);
            try {
                // Cleanup runs only if an epoch was reserved. A reservation whose intent was never
                // sent is first marked through `failedDispatch`, then cancelled.
                if (epoch >= 0) {
                    if (!dispatched) WorkerLocationService.failedDispatch(epoch);
                    WorkerLocationService.cancelStart(getContext(), epoch, owner);
                }
            } catch (Exception ignored) {
            }
            call.reject("No se ha podido activar la ubicación. El trabajo manual sigue disponible.", "LOCATION_START_FAILED");
        }
    }

    // Polls every 50 ms on the main looper until the call is settled. State 1 resolves; a negative
    // state means the service failed and gets no timeout record. Any other state is given up once
    // the deadline passes. Example: dispatch at elapsed 10000 gives a deadline of 12500, about 50
    // polls.
    private void awaitActivation(PluginCall call, long epoch, String owner, long deadline) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                int state = WorkerLocationService.activationState(epoch, owner);
                if (state == 1) {
                    JSObject result = new JSObject();
                    result.put("started", true);
                    call.resolve(result);
                } else if (state < 0 || SystemClock.elapsedRealtime() >= deadline) {
                    if (state >= 0) WorkerLocationService.recordStartFailure(getContext(), "ACTIVATION_TIMEOUT");
                    try {
                        WorkerLocationService.cancelStart(getContext(), epoch, owner);
                    } catch (Exception ignored) {
                    }
                    call.reject("No se ha podido activar la ubicación. El trabajo manual sigue disponible.", "LOCATION_START_FAILED");
                } else handler.postDelayed(this, 50);
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Defaults are "pause" and "user"; only "pause" and "end" pass.
        String action = call.getString("action", "pause");
        String reason = call.getString("reason", "user");
        if (!action.equals("pause") && !action.equals("end")) {
            call.reject("Acción no válida.", "LOCATION_INVALID");
            return;
        }
        try {
            String ownerKey = call.getString("ownerKey");
            // ownerKey is optional here, but when present it must be 64 lowercase hex characters.
            if (ownerKey != null && !ownerKey.matches("^[a-f0-9]{64}$")) {
                call.reject("Acción no válida.", "LOCATION_INVALID");
                return;
            }
            WorkerLocationService.stopNow(getContext(), action, reason, ownerKey);
            call.resolve(readStatus(ownerKey));
        } catch (Exception e) {
            // Reached after `stopNow` has run when the follow-up status read fails, hence a
            // distinct error code.
            call.reject("La ubicación se ha detenido; no se pudo confirmar su estado guardado.", "LOCATION_STOP_UNCONFIRMED");
        }
    }

    @PluginMethod
    public void snooze(PluginCall call) {
        String ownerKey = call.getString("ownerKey");
        if (ownerKey == null || !ownerKey.matches("^[a-f0-9]{64}$")) {
            call.reject("No se puede aplazar este aviso.", "LOCATION_INVALID");
            return;
        }
        WorkerLocationService.snooze(getContext(), ownerKey);
        call.resolve();
    }

    @PluginMethod
    public void acknowledgeStop(PluginCall call) {
        try {
            String ownerKey = call.getString("ownerKey"), operationId = call.getString("operationId");
            if (ownerKey == null || !ownerKey.matches("^[a-f0-9]{64}$") || operationId == null || !operationId.matches(UUID))
                throw new IllegalArgumentException();
            WorkerLocationVault vault = new WorkerLocationVault(getContext());
            JSONObject pending = vault.pending(ownerKey);
            // The record is deleted only when its operationId matches, so acknowledging an older
            // stop never clears a newer one. A missing or mismatched record still resolves.
            if (pending != null && operationId.equals(pending.optString("operationId"))) vault.pending(ownerKey, null);
            call.resolve();
        } catch (Exception ignored) {
            call.reject("No se pudo confirmar la sincronización.", "LOCATION_STORAGE_FAILED");
        }
    }
}
