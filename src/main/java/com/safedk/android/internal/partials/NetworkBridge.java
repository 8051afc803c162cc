/*
 * Holds the connection-to-stream map shared by the per-SDK bridge classes and ResponseInputStream.
 * Also logs WebView URL loads under a network tag of its own, apart from the creative-info tag.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.internal.ResponseInputStream;
import com.safedk.android.utils.Logger;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State shared by the network bridges.
 */
public class NetworkBridge {
    // Each HttpURLConnection to the stream linked to it, until a disconnect or the stream's release.
    // SDKs connect from threads of their own.
    public static final Map<HttpURLConnection, ResponseInputStream> linkedStreams = new ConcurrentHashMap<>();

    public static void logWebviewLoadURLRequest(WebView webView, String url) {
        Logger.d("SafeDKNetwork", "logWebviewLoadURLRequest webView=" + webView + " url=" + url);
    }
}
