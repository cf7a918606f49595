// Stand-in for the Worker API server, which is not available here: a small HTTPS server on localhost
// that takes the app's location points and stops for one lease token and answers as the API would.
package com.dalbetor.workers.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkerApiStub {
    private static final String POINTS = "/api/worker/location-points", STOPS = "/api/worker/location-stop";
    private static final String[] POINT_KEYS = {"pointId", "sequence", "capturedAt", "latitude", "longitude",
        "accuracyMeters", "locationPermission", "isMock"};
    private static final String[] STOP_KEYS = {"operationId", "action"};

    public final List<JSONObject> points = new CopyOnWriteArrayList<>();
    public final List<JSONObject> stops = new CopyOnWriteArrayList<>();
    public volatile int pointStatus = 200;
    private final String token;
    private final File servicesFile;
    private final HttpsServer server;

    public WorkerApiStub(int port, String token, File servicesFile, File keyStoreFile, char[] password) throws Exception {
        this.token = token; this.servicesFile = servicesFile;
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keyStoreFile, password), password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public static void trust(File keyStoreFile, char[] password) throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStore.getInstance(keyStoreFile, password));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int status; JSONObject reply = new JSONObject();
            String path = exchange.getRequestURI().getPath();
            boolean point = POINTS.equals(path);
            if (!point && !STOPS.equals(path)) status = 404;
            else if (!"POST".equals(exchange.getRequestMethod())) status = 405;
            else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) status = 401;
            else {
                JSONObject body = body(exchange, point ? POINT_KEYS : STOP_KEYS);
                status = body == null ? 400 : point ? pointStatus : 200;
                if (point && status == 200) reply.put("arrivalTargets", targets());
                if (body != null) {
                    (point ? points : stops).add(body);
                    System.out.println("api: " + (point ? "point " : "stop ") + body + (status == 200 ? "" : " -> " + status));
                }
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
        } catch (Exception error) {
            System.out.println("api: error " + error);
            try { exchange.sendResponseHeaders(500, -1); } catch (IOException ignored) {}
        } finally { exchange.close(); }
    }

    private static JSONObject body(HttpExchange exchange, String[] required) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (String key : required) if (!body.has(key)) return null;
            return body;
        } catch (JSONException error) { return null; }
    }

    private JSONArray targets() throws Exception {
        JSONArray services = new JSONArray(Files.readString(servicesFile.toPath())), targets = new JSONArray();
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            targets.put(new JSONObject().put("serviceId", service.getString("serviceId"))
                .put("latitude", service.getDouble("latitude")).put("longitude", service.getDouble("longitude")));
        }
        return targets;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) { System.err.println("usage: WorkerApiStub TOKEN SERVICES_FILE [PORT]"); System.exit(2); }
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8443;
        new WorkerApiStub(port, args[0], new File(args[1]), new File("target/worker-api.p12"), "changeit".toCharArray()).start();
        System.out.println("api: listening on https://localhost:" + port + "/api");
    }
}
