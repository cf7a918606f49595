package com.dalbetor.workers;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/*
 * Worker-specific activity.
 *
 * Registers the Worker plugins before calling super.onCreate(), since Capacitor
 * only accepts plugin registrations before the bridge is loaded there.
 */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(WorkerSecureStoragePlugin.class);
    registerPlugin(WorkerMediaStorePlugin.class);
    registerPlugin(WorkerLocationPlugin.class);
    // setWebViewClient below calls getBridge(), so it has to follow super.onCreate(), which is
    // where the bridge is created and loaded.
    super.onCreate(savedInstanceState);
    // Replaces the bridge's WebView client with the Worker media-aware one.
    getBridge().setWebViewClient(new WorkerMediaWebViewClient(getBridge(), this));
  }
}
