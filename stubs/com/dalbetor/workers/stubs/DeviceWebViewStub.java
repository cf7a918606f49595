package com.dalbetor.workers.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device WebView's parts that Capacitor's Bridge reads at start, which Robolectric
 * lacks: an installed WebView package, and a ServiceWorkerController (a shadow, named in
 * robolectric.properties) that takes the bridge's service worker client and does nothing with it.
 */
@Implements(ServiceWorkerController.class)
public class DeviceWebViewStub {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(info);
    }
}
