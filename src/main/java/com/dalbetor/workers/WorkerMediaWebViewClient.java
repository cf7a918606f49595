package com.dalbetor.workers;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves media kept by WorkerMediaStorePlugin at getLocalUrl() + PATH + id, with byte ranges.
 * Every other request is left to Capacitor.
 */
public class WorkerMediaWebViewClient extends BridgeWebViewClient {
    private final Bridge bridge;
    private final Context context;

    public WorkerMediaWebViewClient(Bridge bridge, Context context) {
        super(bridge);
        this.bridge = bridge;
        this.context = context;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString(), prefix = bridge.getLocalUrl() + WorkerMediaStorePlugin.PATH;
        if (!url.startsWith(prefix)) return super.shouldInterceptRequest(view, request);
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");
        // Anything after the prefix that is not a stored id, including a query, is not found.
        File file = WorkerMediaStorePlugin.file(context, url.substring(prefix.length()));
        if (file == null) return new WebResourceResponse("text/plain", null, 404, "Not Found", headers, null);
        String range = null;
        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
            if ("Range".equalsIgnoreCase(header.getKey())) range = header.getValue();
        }
        long size = file.length();
        try {
            String mimeType = WorkerMediaStorePlugin.mimeType(file);
            if (range == null) {
                headers.put("Content-Length", String.valueOf(size));
                return new WebResourceResponse(mimeType, null, 200, "OK", headers, WorkerMediaRange.openForWebView(file, size));
            }
            WorkerMediaRange.Selection selection = WorkerMediaRange.parse(range, size);
            headers.put("Content-Range", selection.contentRange());
            headers.put("Content-Length", String.valueOf(selection.length()));
            return new WebResourceResponse(mimeType, null, 206, "Partial Content", headers, WorkerMediaRange.open(file, selection));
        } catch (IllegalArgumentException e) {
            // INVALID_RANGE or UNSATISFIABLE_RANGE, or EMPTY_MEDIA for a file emptied meanwhile.
            headers.put("Content-Range", "bytes */" + size);
            return new WebResourceResponse("text/plain", null, 416, "Range Not Satisfiable", headers, null);
        } catch (IOException e) {
            // The file or its type went away after the lookup.
            return new WebResourceResponse("text/plain", null, 404, "Not Found", headers, null);
        }
    }
}
