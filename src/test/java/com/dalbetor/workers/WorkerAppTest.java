/*
 * Checks that launching through MainActivity installs WorkerMediaWebViewClient on the WebView. It
 * also checks that each of the three plugins answers over the bridge with its fresh-install
 * result: no permission, no stored value, and a rejected non-UUID media id.
 */
package com.dalbetor.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalbetor.workers.start.WorkerStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerAppTest {
    @Test
    public void startsThroughMainActivityAndEachPluginAnswersThroughTheBridge() throws Exception {
        WorkerStart app = WorkerStart.launch();
        assertTrue(shadowOf(app.bridge.getWebView()).getWebViewClient() instanceof WorkerMediaWebViewClient);
        assertEquals("{\"permission\":\"denied\",\"notificationsPermission\":\"denied\"}",
            app.call("WorkerLocation", "permissions", null).getJSONObject("data").toString());
        // Nothing is stored under "session" yet, so get resolves with a null value rather than
        // rejecting.
        assertTrue(app.call("WorkerSecureStorage", "get", new JSONObject().put("key", "session"))
            .getJSONObject("data").isNull("value"));
        assertEquals("MEDIA_INVALID", app.call("WorkerMediaStore", "remove", new JSONObject().put("id", "x"))
            .getJSONObject("error").getString("code"));
    }
}
