/*
 * Saves Base64 media through the bridge's WorkerMediaStore plugin. It then fetches it the way the
 * WebView would, through the client MainActivity installed, and checks the status, MIME type,
 * Content-Range and body for whole and ranged requests, for removal, and for invalid input.
 */
package com.dalbetor.workers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.dalbetor.workers.start.WorkerStart;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerMediaTest {
    private WorkerStart app;

    private JSONObject save(String text, String mimeType) throws Exception {
        // The bytes go as Base64 without line breaks under "data", next to the MIME type.
        return app.call("WorkerMediaStore", "save", new JSONObject().put("mimeType", mimeType)
            .put("data", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
    }

    /** What the WebView gets for url from the client that MainActivity installed. */
    private String fetch(String url, String range) throws Exception {
        // The Range header is passed under the lowercase key "range". The result reads "status
        // mime [Content-Range] [body]".
        Map<String, String> headers = new HashMap<>();
        if (range != null) headers.put("range", range);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        WebResourceResponse response = shadowOf(app.bridge.getWebView()).getWebViewClient()
            .shouldInterceptRequest(app.bridge.getWebView(), request);
        String text = response.getStatusCode() + " " + response.getMimeType();
        if (response.getResponseHeaders().containsKey("Content-Range"))
            text += " " + response.getResponseHeaders().get("Content-Range");
        // The 404 and 416 answers expected below have no trailing space, so they come with no data
        // stream.
        if (response.getData() == null) return text;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) { in.transferTo(body); }
        return text + " " + body.toString("UTF-8");
    }

    @Test
    public void savedMediaIsServedWholeAndByRangeUntilRemoved() throws Exception {
        app = WorkerStart.launch();
        JSONObject video = save("0123456789", "video/mp4").getJSONObject("data");
        String photo = save("photo", "image/jpeg").getJSONObject("data").getString("url");
        String url = video.getString("url");
        assertEquals("https://localhost/_worker_media/" + video.getString("id"), url);
        assertEquals("200 video/mp4 0123456789", fetch(url, null));
        // Bytes 2-4 are inclusive, so the body is "234" with status 206.
        assertEquals("206 video/mp4 bytes 2-4/10 234", fetch(url, "bytes=2-4"));
        assertEquals("416 text/plain bytes */10", fetch(url, "bytes=10-"));
        assertEquals("416 text/plain bytes */10", fetch(url, "bytes=1-2,4-5"));
        assertEquals(true, app.call("WorkerMediaStore", "remove", new JSONObject().put("id", video.getString("id")))
            .getBoolean("success"));
        // Once removed, the video's URL gives 404 while the other saved media is still served.
        assertEquals("404 text/plain", fetch(url, null));
        assertEquals("200 image/jpeg photo", fetch(photo, null));
        assertEquals("MEDIA_NOT_FOUND", app.call("WorkerMediaStore", "remove", new JSONObject()
            .put("id", video.getString("id"))).getJSONObject("error").getString("code"));
        // Empty data and text that is not Base64 are both refused as MEDIA_INVALID.
        assertEquals("MEDIA_INVALID", save("", "video/mp4").getJSONObject("error").getString("code"));
        assertEquals("MEDIA_INVALID", app.call("WorkerMediaStore", "save", new JSONObject().put("mimeType", "video/mp4")
            .put("data", "not base64!")).getJSONObject("error").getString("code"));
    }
}
