package com.dalbetor.workers.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.dalbetor.workers.MainActivity;
import com.dalbetor.workers.WorkerLocationService;
import com.dalbetor.workers.stubs.AndroidKeyStoreStub;
import com.dalbetor.workers.stubs.DeviceWebViewStub;
import com.dalbetor.workers.stubs.WorkerApiStub;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app the way Android's launcher does, under Robolectric, and does the host's part that
 * Robolectric leaves to its caller: it hands bridge messages to the WebView's "androidBridge" as the
 * page's JavaScript does, answers permission dialogs, feeds location fixes, taps notification
 * actions, swipes the app away, lets time pass, and runs the services the app starts.
 *
 * start/run [FILE], or standard input when no file is given.
 */
public final class WorkerStart {
    public final MainActivity activity;
    public final Bridge bridge;
    /** Each reply the bridge sent back to the page, as the JSON given to window.Capacitor.fromNative. */
    public final List<JSONObject> replies = new ArrayList<>();
    public ServiceController<WorkerLocationService> service;
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private final ShadowWebView webView;
    private final Map<Integer, String> shown = new HashMap<>();
    private String lastScript;
    private ShadowActivity.PermissionsRequest answered;
    private int startId;
    private int callbackId;
    private static boolean printing;

    private WorkerStart(MainActivity activity) {
        this.activity = activity;
        this.bridge = activity.getBridge();
        this.webView = shadowOf(bridge.getWebView());
    }

    /** Installs the device's stand-ins and starts MainActivity. */
    public static WorkerStart launch() throws Exception {
        AndroidKeyStoreStub.install();
        DeviceWebViewStub.install();
        WorkerApiStub.trust(new File("target/worker-api.p12"), "changeit".toCharArray());
        // A phone's network location provider is on, as its GPS is; Robolectric starts with it off.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
            .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WorkerStart app = new WorkerStart(Robolectric.buildActivity(MainActivity.class).setup().get());
        app.settle(null);
        return app;
    }

    /** Posts a bridge message and returns the bridge's reply to it. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return reply(send(pluginId, methodName, options));
    }

    /** Posts a bridge message as the page does; returns its callbackId. */
    public String send(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = "t" + ++callbackId;
        post(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options == null ? new JSONObject() : options).toString());
        return id;
    }

    /** Waits for the bridge's reply to that callbackId. */
    public JSONObject reply(String id) {
        JSONObject[] reply = new JSONObject[1];
        if (!settle(() -> {
            for (JSONObject each : replies) if (id.equals(each.optString("callbackId"))) reply[0] = each;
            return reply[0] != null;
        })) throw new AssertionError("no reply to " + id);
        return reply[0];
    }

    private void post(String message) {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /** One line of input: a bridge message, or something Android does. */
    public void line(String text) throws Exception {
        String[] word = text.trim().split("\\s+");
        switch (word[0]) {
            case "allow": case "deny": answerPermissions("allow".equals(word[0])); break;
            case "fix": fix(Double.parseDouble(word[1]), Double.parseDouble(word[2]), Float.parseFloat(word[3]),
                word.length > 4 ? Float.parseFloat(word[4]) : null); break;
            case "tap": tap(text.trim().substring(4).trim()); break;
            case "remove": if (service != null) service.get().onTaskRemoved(new Intent()); break;
            case "wait": waitFor(Long.parseLong(word[1])); break;
            default: post(text);
        }
        settle(null);
    }

    private void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) { say("no permission dialog is showing"); return; }
        answered = request;
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // After a first denial Android lets the app ask again, with a rationale.
        else for (String permission : request.requestedPermissions)
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        // Android clears its one-request-at-a-time flag as the dialog answers.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** A fix from the device's network provider, taken now; speed null when the fix has none. */
    public void fix(double latitude, double longitude, float accuracy, Float speed) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        if (speed != null) location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    public void tap(String title) throws Exception {
        for (StatusBarNotification posted : notifications().getActiveNotifications())
            if (posted.getNotification().actions != null)
                for (Notification.Action action : posted.getNotification().actions)
                    if (title.contentEquals(action.title)) { action.actionIntent.send(); return; }
        say("no notification action " + title);
    }

    /** Lets that much time pass on the main looper's clock, settling background work as it goes. */
    public void waitFor(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            Duration next = main.getNextScheduledTaskTime();
            long step = next.isZero() ? end : Math.min(end, Math.max(next.toMillis(), SystemClock.uptimeMillis() + 1));
            main.idleFor(Duration.ofMillis(step - SystemClock.uptimeMillis()));
            settle(null);
        }
    }

    /**
     * Runs what is due on the main looper, one task at a time so that every script the bridge
     * evaluates is seen, and runs the services the app starts, until the condition holds (or, with
     * none, until nothing has happened for a while). Background threads run on their own meanwhile.
     */
    public boolean settle(BooleanSupplier condition) {
        return settle(condition, 10_000);
    }

    public boolean settle(BooleanSupplier condition, long timeoutMillis) {
        long quietSince = System.currentTimeMillis(), deadline = quietSince + timeoutMillis;
        while (true) {
            boolean progressed = services();
            if (!main.isIdle()) { main.runOneTask(); progressed = true; }
            // A moment passes, as on a phone: a task due within 100 ms (say, a 50 ms poll) runs.
            long next = main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            if (!progressed && next > 0 && next <= 100) { main.idleFor(Duration.ofMillis(next)); progressed = true; }
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script != lastScript) { lastScript = script; record(script); }
            progressed |= showNotifications();
            if (condition != null && condition.getAsBoolean()) return true;
            long now = System.currentTimeMillis();
            if (progressed) quietSince = now;
            else if (condition == null && now - quietSince > 300) return true;
            if (now > deadline) return false;
            if (!progressed) try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
        }
    }

    /** The launcher prints what happens; tests keep quiet. */
    private static void say(String text) {
        if (printing) System.out.println(text);
    }

    private void record(String script) {
        String prefix = "window.Capacitor.fromNative(";
        String reply = script.startsWith(prefix) ? script.substring(prefix.length(), script.length() - 1) : null;
        say("reply " + (reply == null ? script : reply));
        try {
            if (reply != null) replies.add(new JSONObject(reply));
        } catch (Exception ignored) {
        }
    }

    /** Creates and starts the service the app asked for, hands it later intents, destroys it once stopped. */
    private boolean services() {
        boolean progressed = false;
        ShadowApplication application = shadowOf(activity.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; progressed = true) {
            if (service == null) {
                service = Robolectric.buildService(WorkerLocationService.class, intent).create();
                say("service created");
            }
            say("service " + intent.getAction());
            service.withIntent(intent).startCommand(0, ++startId);
        }
        boolean stopRequested = false;
        while (application.getNextStoppedService() != null) stopRequested = true;
        if (service != null && (stopRequested || ((ShadowService) shadowOf(service.get())).isStoppedBySelf())) {
            service.destroy();
            service = null;
            say("service destroyed");
            progressed = true;
        }
        return progressed;
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean showNotifications() {
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification n = posted.getNotification();
            StringBuilder text = new StringBuilder().append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action action : n.actions) text.append(" [").append(action.title).append("]");
            now.put(posted.getId(), text.toString());
        }
        boolean changed = false;
        for (Map.Entry<Integer, String> each : now.entrySet())
            if (!each.getValue().equals(shown.get(each.getKey()))) { say("notification posted " + each.getValue()); changed = true; }
        for (Map.Entry<Integer, String> each : shown.entrySet())
            if (!now.containsKey(each.getKey())) { say("notification cancelled " + each.getValue()); changed = true; }
        shown.clear();
        shown.putAll(now);
        return changed;
    }

    public static void main(String[] args) {
        System.setProperty("worker.start.input", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the app in its sandbox only through its JUnit runner. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        @Test
        public void run() throws Exception {
            printing = true;
            WorkerStart app = launch();
            String input = System.getProperty("worker.start.input");
            try (BufferedReader in = new BufferedReader(input.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(input))) {
                for (String line; (line = in.readLine()) != null;) {
                    if (line.trim().isEmpty() || line.startsWith("#")) continue;
                    say("> " + line);
                    try {
                        app.line(line);
                    } catch (RuntimeException e) {
                        say("not understood: " + e);
                    }
                }
            }
        }
    }
}
