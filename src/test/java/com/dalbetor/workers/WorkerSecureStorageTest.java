/*
 * Drives the WorkerSecureStorage bridge plugin: set, get and remove work per key. Bad input gets
 * SECURE_STORAGE_INVALID, and SharedPreferences holds only two Base64 parts joined by a colon,
 * never the plain value.
 */
package com.dalbetor.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalbetor.workers.start.WorkerStart;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerSecureStorageTest {
    private WorkerStart app;

    @Before
    public void launch() throws Exception {
        app = WorkerStart.launch();
    }

    private JSONObject call(String method, String key, String value) throws Exception {
        // org.json drops a key put with a null value, so `get` and `remove` send only "key", and a
        // null key sends neither.
        return app.call("WorkerSecureStorage", method, new JSONObject().put("key", key).put("value", value));
    }

    @Test
    public void setGetAndRemoveKeepEachKeyApart() throws Exception {
        assertTrue(call("set", "session", "s-1").getBoolean("success"));
        assertTrue(call("set", "device", "d-2").getBoolean("success"));
        assertEquals("s-1", call("get", "session", null).getJSONObject("data").getString("value"));
        assertEquals("d-2", call("get", "device", null).getJSONObject("data").getString("value"));
        assertTrue(call("remove", "session", null).getBoolean("success"));
        // A removed key reads back as JSON null, not as an error.
        assertTrue(call("get", "session", null).getJSONObject("data").isNull("value"));
        assertEquals("d-2", call("get", "device", null).getJSONObject("data").getString("value"));
        assertEquals("SECURE_STORAGE_INVALID", call("get", null, null).getJSONObject("error").getString("code"));
        // An empty value is refused just as a missing key is.
        assertEquals("SECURE_STORAGE_INVALID", call("set", "session", "").getJSONObject("error").getString("code"));
    }

    @Test
    public void preferencesHoldNoPlainValue() throws Exception {
        call("set", "session", "plain-secret-value");
        // Reads the raw stored string under the key's own name in the `worker_secure_storage_v1`
        // preferences.
        String stored = app.activity.getSharedPreferences("worker_secure_storage_v1", Context.MODE_PRIVATE)
            .getString("session", "");
        assertTrue(stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        assertFalse(stored.contains("plain-secret-value"));
    }
}
